/*
 * Narrows a project's existing access sections by removing permission rules granted to broad
 * groups, depending on the TeamForge access level read from TeamForgeProjectCache. When the
 * injected flag is off, both apply entry points return their input unchanged. Otherwise they reach
 * filterDapAccordingToAccessLevel, which picks one of three nested predicates. Each predicate
 * includes the previous one's checks, so a stricter level removes a superset of the rules. All
 * three return true for rules lacking a group UUID, so such rules are never singled out.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.AccessSections;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.function.Predicate;

@Singleton
// Removes default access permissions if their scope exceeds project scope
public class DefaultAccessPermissionsRemover {

  private final TeamForgeProjectCache projectDataCache;
  private final boolean supportDefaultAccessPermissions;

  @Inject
  DefaultAccessPermissionsRemover(
      TeamForgeProjectCache projectDataCache,
      @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccesPermissions) {
    this.projectDataCache = projectDataCache;
    this.supportDefaultAccessPermissions = supportDefaultAccesPermissions;
  }

  /**
   * Used with TeamForge-based sections. When rights added in Gerrit are not kept, the strictest
   * predicate is applied without consulting the access level, so this path makes no cache lookup.
   */
  public Iterable<AccessSection> apply(Iterable<AccessSection> existingAccessConfiguration,
                                       TeamForgeBasedAccessSections teamForgeAccess,
                                       RepositoryData repoData) {
    if (!supportDefaultAccessPermissions) {
      return existingAccessConfiguration;
    }
    if (!teamForgeAccess.keepRightsAddedInGerrit()) {
      return AccessSections.filterPermissionRules(existingAccessConfiguration,
          IS_NOT_DAP_ROLE);
    }
    String tfProjectId = repoData.getProjectId();
    return filterDapAccordingToAccessLevel(existingAccessConfiguration, tfProjectId);
  }

  /**
   * Variant without the keep-rights check: whenever the flag is on, it goes through the
   * access-level lookup.
   */
  public Iterable<AccessSection> apply(Collection<AccessSection> existingAccessConfiguration,
      String tfProjectId) {
    if (!supportDefaultAccessPermissions) {
      return existingAccessConfiguration;
    }
    return filterDapAccordingToAccessLevel(existingAccessConfiguration, tfProjectId);
  }

  private Iterable<AccessSection> filterDapAccordingToAccessLevel(
      Iterable<AccessSection> existingAccessConfiguration, String tfProjectId) {
    // If the cache response has no payload, the sections are returned untouched rather than
    // assuming a level.
    Response<AccessLevel> levelResponse = projectDataCache.getAccessLevel(tfProjectId);
    if (!levelResponse.payload().isPresent()) {
      return existingAccessConfiguration;
    }
    AccessLevel level = levelResponse.payload().get();
    // Example: a rule for REGISTERED_USERS survives on a PUBLIC project. It is removed on GATED
    // and PRIVATE, and also by the final fallback for any other level.
    if (AccessLevel.PUBLIC.equals(level)) {
      return existingAccessConfiguration;
    }

    if (AccessLevel.GATED.equals(level)) {
      return AccessSections.filterPermissionRules(existingAccessConfiguration,
          IS_NOT_PUBLIC_DAP_ROLE);
    }

    if (AccessLevel.PRIVATE.equals(level)) {
      return AccessSections.filterPermissionRules(existingAccessConfiguration,
          IS_NOT_PUBLIC_OR_GATED_DAP_ROLE);
    }
    // Reached for any level other than the three above. It also removes direct project member
    // roles, so it is the strictest filter.
    return AccessSections.filterPermissionRules(existingAccessConfiguration,
        IS_NOT_DAP_ROLE);
  }

  /**
   * True when the rule, its group or its group UUID is null. Every predicate below returns true
   * early in that case, so later checks never dereference a missing group.
   */
  private static boolean isNotUuidRule(PermissionRule input) {
    return input == null || input.getGroup() == null || input.getGroup().getUUID() == null;
  }

  private static final Predicate<PermissionRule> IS_NOT_PUBLIC_DAP_ROLE =
      new Predicate<PermissionRule>() {
        @Override
        public boolean test(PermissionRule input) {
          if (isNotUuidRule(input)) {
            return true;
          }
          AccountGroup.UUID uuid = input.getGroup().getUUID();
          return !SystemGroupBackend.ANONYMOUS_USERS.equals(uuid) && !SystemGroupBackend.REGISTERED_USERS.equals(uuid);
        }
      };

  private static final Predicate<PermissionRule> IS_NOT_PUBLIC_OR_GATED_DAP_ROLE =
      new Predicate<PermissionRule>() {

        @Override
        public boolean test(PermissionRule input) {
          if (isNotUuidRule(input)) {
            return true;
          }
          return IS_NOT_PUBLIC_DAP_ROLE.test(input)
              && !AccountGroupUtil.isNonRestrictedUserRole(input.getGroup().getUUID());
        }

      };

  private static final Predicate<PermissionRule> IS_NOT_DAP_ROLE =
      new Predicate<PermissionRule>() {

        @Override
        public boolean test(PermissionRule input) {
          if (isNotUuidRule(input)) {
            return true;
          }
          // Chains through both weaker predicates, so any rule this predicate accepts is also
          // accepted at GATED and PRIVATE.
          return IS_NOT_PUBLIC_OR_GATED_DAP_ROLE.test(input) && !
              AccountGroupUtil.isDirectProjectMemberRole(input.getGroup().getUUID());
        }

      };
}
