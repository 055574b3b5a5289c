package com.galroto.gerrit.converters;

import com.galroto.gerrit.accessrights.AccessRightsGroup;
import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Defines the {@link AccessSection} for a given operation cluster {@link String}. It uses an {@link AccessRightsGroup} on
 * construction with all the rules needed.
 */
class TeamForgePermissionMapping {
  /**
   * Operation cluster names, used as map keys by TeamForgeRepoCategory. SCM_NONE is "none", not an
   * "scm_" name.
   */
  static final String SCM_ADMIN = "scm_admin";
  static final String SCM_COMMIT = "scm_commit";
  static final String SCM_DELETE = "scm_delete";
  static final String SCM_NONE = "none";
  static final String SCM_VIEW = "scm_view";

  /**
   * Shared mapping with no rights group, so apply on it always returns an empty set.
   */
  static final TeamForgePermissionMapping EMPTY = new TeamForgePermissionMapping(null);

  private final AccessRightsGroup accessRightsGroup;

  public TeamForgePermissionMapping(@Nullable AccessRightsGroup accessRightsGroup) {
    this.accessRightsGroup = accessRightsGroup;
  }

  /**
   * @return a {@link Set} of {@link AccessSection} for the given {@link GroupReference}. It applies the permissions from the
   * {@link AccessRightsGroup} passed to the constructor using the passed {@link Multimap} of {@link String} for string place
   * holders.
   */
  public Set<AccessSection> apply(GroupReference group, Multimap<String, String> repoParams) {
    // Just in case of bad configuration.
    if (accessRightsGroup == null) {
      // Each early return gives a new set, never a shared one.
      return new HashSet<>();
    }

    List<BasicAccessRight> rights = accessRightsGroup.getGerritCodeReviewOrGerritVerifyOrGerritSubmit();
    // A group without this list of rights also produces no sections.
    if (rights == null) {
      return new HashSet<>();
    }

    MappingConverter converter = new MappingConverter(group, repoParams);
    // One right can expand to several sections. concat flattens them, and the HashSet drops
    // duplicates that different rights produce.
    Iterable<AccessSection> result = Iterables.concat(Iterables.transform(rights, converter));
    return Sets.newHashSet(result);
  }
}
