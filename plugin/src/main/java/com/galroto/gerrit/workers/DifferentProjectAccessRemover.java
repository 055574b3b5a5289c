/*
 * Strips site-wide role permission rules that no longer fit a project's current TeamForge access
 * level. apply reads the config's access sections and applyImpl filters their rules with a
 * combined predicate built from the cached access level. Each resulting section is then written
 * back with config.replace. Nothing changes when site-wide roles are disabled or the level cannot
 * be fetched.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.AccessSections;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.predicates.IsTeamForgeSiteWideRolePermissionRule;
import com.galroto.gerrit.predicates.IsTeamForgeVirtualSiteWideRolePermissionRule;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class mostly checks if project was changed it's access level when site-wide roles are enabled.
// e.g. project which was previously 'private' now is 'public'. In this case
// permission rules for the previous access level should be removed.
@Singleton
class DifferentProjectAccessRemover {

  private static final Logger LOG = LoggerFactory.getLogger(DifferentProjectAccessRemover.class);
  
  private final SiteWideRolesCache rolesCache;
  private final TeamForgeProjectCache tfProjectCache;
  private final IsTeamForgeSiteWideRolePermissionRule isSiteWideRole;
  private final IsTeamForgeVirtualSiteWideRolePermissionRule isVirtualSiteWideRole;

  private final boolean supportSiteWideRoles;

  @Inject
  DifferentProjectAccessRemover(
      SiteWideRolesCache rolesCache,
      TeamForgeProjectCache tfProjectCache,
      IsTeamForgeSiteWideRolePermissionRule isSiteWideRole,
      IsTeamForgeVirtualSiteWideRolePermissionRule isVirtualSiteWideRole,
      @TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
    this.rolesCache = rolesCache;
    this.tfProjectCache = tfProjectCache;
    this.isSiteWideRole = isSiteWideRole;
    this.isVirtualSiteWideRole = isVirtualSiteWideRole;
    this.supportSiteWideRoles = supportSiteWideRoles;
  }

  public void apply(ProjectConfig config, String projectId) {
    // Each filtered section is passed to config.replace, so the changes land in the given
    // ProjectConfig instead of being returned.
    for (AccessSection s : applyImpl(config.getAccessSections(), projectId)) {
      config.replace(s);
    }
  }

  public void apply(ProjectConfig config, RepositoryData repoData) {
    apply(config, repoData.getProjectId());
  }
  
  private Iterable<AccessSection> applyImpl(Iterable<AccessSection> config, String projectId) {
    if (!supportSiteWideRoles) {
      return config;
    }
    Response<AccessLevel> accessLevel = tfProjectCache.getAccessLevel(projectId);
    if (accessLevel.payload().isPresent()) {
      AccessLevel level = accessLevel.payload().get();
      // Virtual site-wide role rules are removed when the level encoded in their group UUID
      // differs from the project's. Example: with project level PUBLIC, a rule whose UUID yields
      // "private" makes this true, so that rule is removed.
      Predicate<PermissionRule> virtualRolePredicate =
          isVirtualSiteWideRole.and(hasDifferentAccessLevel(level));
      // Real site-wide role rules are removed only on private projects, and only when the role has
      // prevent inheritance set. IsPrivate contributes a constant that gates the whole
      // conjunction.
      Predicate<PermissionRule> rolePredicate = new IsPrivate(level)
          .and(isSiteWideRole).and(isNotApplicablePrivateProject());
      Predicate<PermissionRule> predicate = virtualRolePredicate.or(rolePredicate);
      // The combined predicate marks the rules to drop, so its negation is passed as the filter.
      return AccessSections.filterPermissionRules(config, predicate.negate());
    }
    // A missing level is logged and the sections are returned unchanged.
    Response.logError(LOG, accessLevel,
        "Cannot get access level for project {}", projectId);
    return config;
  }

  /**
   * Looks the role up in SiteWideRolesCache, using the role ID taken from the group UUID, and
   * returns its prevent-inheritance flag. It returns false, so the rule stays, when there is no
   * group, no role ID or no cached role.
   */
  private Predicate<PermissionRule> isNotApplicablePrivateProject() {
    return new Predicate<PermissionRule>() {

      @Override
      public boolean test(PermissionRule rule) {
        if (rule == null || rule.getGroup() == null) {
          return false;
        }
        AccountGroup.UUID uuid = rule.getGroup().getUUID();
        Optional<String> roleId = AccountGroupUtil.getRoleIdFromSiteWideRole(uuid);
        if (roleId.isPresent()) {
          Response<RoleSoapRow> roleResp = rolesCache.get(roleId.get());
          if (roleResp.payload().isPresent()) {
            RoleSoapRow role = roleResp.payload().get();
            return role.getPreventInheritance();
          } else {
            Response.logError(LOG, roleResp,
                "Cannot get data for role: {}. Will not be able to check 'prevent inheritance' status.",
                roleId.get());
          }
        }
        LOG.info("Cannot extract role ID from {}. Will not be able to check 'prevent inheritance' status.", uuid);
        return false;
      }

    };
  }

  /**
   * The enum name is compared case-insensitively with the level taken from the UUID. A UUID with
   * no encoded level yields false, so the rule stays.
   */
  private static Predicate<PermissionRule> hasDifferentAccessLevel(final AccessLevel level) {
    return new Predicate<PermissionRule>() {
      @Override
      public boolean test(PermissionRule rule) {
        if (rule == null) {
          return false;
        }
        AccountGroup.UUID uuid = rule.getGroup().getUUID();
        Optional<String> currentLevel = AccountGroupUtil.getAccessLevelFromVirtualSiteWideRole(uuid);
        if (currentLevel.isPresent()) {
          return !level.name().equalsIgnoreCase(currentLevel.get());
        }
        return false;
      }
    };
  }

  /**
   * Ignores the rule and answers whether the level given at construction is PRIVATE, which lets
   * the project level take part in a predicate chain.
   */
  private static class IsPrivate implements Predicate<PermissionRule> {

    private final boolean isPrivate;

    IsPrivate(AccessLevel level) {
      isPrivate = level == AccessLevel.PRIVATE;
    }

    @Override
    public boolean test(PermissionRule input) {
      return isPrivate;
    }
  }
}
