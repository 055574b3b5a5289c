/*
 * Builds the set of votes on a change's current patch set lazily. The first getVotes() call turns
 * each current approval into a VoteDTO carrying a GerritUserDTO, the vote value and the label,
 * then caches the set. A database error gives an empty set.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.PatchSetApproval;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritVotesSetDTO extends VotesSetDTO {
  private static final Logger LOG = LoggerFactory.getLogger(GerritVotesSetDTO.class);

  private final ChangeData changeData;
  private final IdentifiedUser.GenericFactory userFactory;

  public GerritVotesSetDTO(ChangeData changeData, IdentifiedUser.GenericFactory userFactory) {
    this.changeData = changeData;
    this.userFactory = userFactory;
  }

  @Override public ImmutableSet<VoteDTO> getVotes() {
    if (votes == null) {
      // Assigns and returns in one step, so later calls reuse the cached set. An empty set from a
      // failed read is cached as well, so the read is not repeated.
      return (votes = initVotes());
    }
    return votes;
  }

  private VoteDTO newVoteDTO(PatchSetApproval input) {
    // Each voter's account is resolved lazily inside GerritUserDTO, so building the votes triggers
    // no account lookups.
    return new VoteDTO(new GerritUserDTO(
        input.getAccountId(),
        userFactory),
        input.getValue(),
        input.getLabel());
  }

  private ImmutableSet<VoteDTO> initVotes() {
    try {
      return ImmutableSet.copyOf(changeData.currentApprovals().stream()
          .map(input -> newVoteDTO(input)).collect(Collectors.toSet()));
    } catch (OrmException e) {
      LOG.error("Error while getting votes.", e);
      return ImmutableSet.of();
    }
  }
}
