/*
 * Pairs a category name and its keep-Gerrit-rights flag with a list of access sections.
 */
package com.galroto.gerrit.converters;

import com.google.gerrit.common.data.AccessSection;

import java.util.List;

public class TeamForgeBasedAccessSections {

  private final String name;
  private final boolean keepRightsAddedInGerrit;
  private final List<AccessSection> accessSections;

  TeamForgeBasedAccessSections(String name, List<AccessSection> accessSections, boolean keepRightsAddedInGerrit) {
    this.name = name;
    // The list is stored as given, not copied, so later changes by the caller show through
    // getAccessSections.
    this.accessSections = accessSections;
    this.keepRightsAddedInGerrit = keepRightsAddedInGerrit;
  }

  public String getName() {
    return name;
  }

  public boolean keepRightsAddedInGerrit() {
    return keepRightsAddedInGerrit;
  }

  public List<AccessSection> getAccessSections() {
    return accessSections;
  }
}
