/*
 * Wraps a set of votes; getVotes returns the field directly, so after the no-arg constructor it is
 * null until a subclass fills it.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableSet;

public class VotesSetDTO {

  // Left null by the no-arg constructor so that subclasses can fill it lazily.
  protected ImmutableSet<VoteDTO> votes;

  public VotesSetDTO() {
  }

  public VotesSetDTO(ImmutableSet<VoteDTO> votes) {
    this.votes = votes;
  }

  public ImmutableSet<VoteDTO> getVotes() {
    return votes;
  }
}
