/*
 * A user as the workflow filters see it: a name and a set of groups held as strings.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableSet;

public class UserDTO {

  private String name;

  // Left null by the no-arg constructor so that subclasses can fill it lazily.
  protected ImmutableSet<String> groups;

  public UserDTO() {
  }

  public UserDTO(String name, ImmutableSet<String> groups) {
    this.name = name;
    this.groups = groups;
  }

  public String getName() {
    return name;
  }

  /**
   * A user without groups gives the empty set.
   */
  public ImmutableSet<String> getGroups() {
    // Never returns null, even while a subclass has not yet filled groups.
    return groups == null ? ImmutableSet.of() : groups;
  }
}
