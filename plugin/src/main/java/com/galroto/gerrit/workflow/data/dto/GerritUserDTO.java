/*
 * Supplies the name and group ids of an account. The IdentifiedUser is resolved through the
 * factory only when first needed and then cached, so getGroups() and getName() share a single
 * lookup. The group set is also cached after its first computation.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupMembership;

import java.util.stream.Collectors;

public class GerritUserDTO extends UserDTO {

  private Account.Id userId;
  private IdentifiedUser.GenericFactory userFactory;

  /**
   * Null until getUser() creates it on first demand; it is reused after that.
   */
  private IdentifiedUser user;

  public GerritUserDTO(Account.Id userId, IdentifiedUser.GenericFactory userFactory) {
    this.userId = userId;
    this.userFactory = userFactory;
  }

  @Override public ImmutableSet<String> getGroups() {
    // Without an account id there is no user to look up, so getGroups() gives no groups and
    // getName() returns null.
    if (userId == null) {
      return ImmutableSet.of();
    }
    if (groups == null) {
      GroupMembership membership = getUser().getEffectiveGroups();
      // Keeps only the known groups of the effective membership and stores each as the string
      // returned by its id's get().
      groups = ImmutableSet.copyOf(membership.getKnownGroups().stream()
          .map(g -> g.get())
          .collect(Collectors.toSet()));
    }
    return groups;
  }

  @Override public String getName() {
    if (userId == null) {
      return null;
    }
    return getUser().getUserName();
  }

  private IdentifiedUser getUser() {
    if (user == null) {
      user = userFactory.create(userId);
    }
    return user;
  }
}
