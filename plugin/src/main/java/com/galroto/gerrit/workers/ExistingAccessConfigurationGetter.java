/*
 * Chooses which existing access sections of a ProjectConfig to carry forward. When rights added in
 * Gerrit are kept, the config's sections are returned as they are. Otherwise, rules for TeamForge
 * project roles, virtual site-wide roles and the replication group are stripped, and dashboard
 * sections are discarded whole.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.AccessSections;
import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.predicates.IsReplicationGroupPermissionRule;
import com.galroto.gerrit.predicates.IsTeamForgeProjectRolePermissionRule;
import com.galroto.gerrit.predicates.IsTeamForgeVirtualSiteWideRolePermissionRule;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;
import java.util.stream.Collectors;

@Singleton
class ExistingAccessConfigurationGetter {

  private final IsTeamForgeProjectRolePermissionRule isTFProjectRolePermissionRule;
  private final IsTeamForgeVirtualSiteWideRolePermissionRule isTFVirtualSiteWidePremissionRule;
  private final IsReplicationGroupPermissionRule isReplicationGroupPermissionRule;
  private final DifferentProjectDashboardSectionRemover.IsDashboardSection isDashboardSection;
  
  @Inject
  ExistingAccessConfigurationGetter(
      IsTeamForgeProjectRolePermissionRule isTFProjectRolePermissionRule,
      IsTeamForgeVirtualSiteWideRolePermissionRule isTFVirtualSiteWidePermissionRule,
      IsReplicationGroupPermissionRule isReplicationGroupPermissionRule,
      DifferentProjectDashboardSectionRemover.IsDashboardSection isDashboardSection) {
    this.isTFProjectRolePermissionRule = isTFProjectRolePermissionRule;
    this.isTFVirtualSiteWidePremissionRule = isTFVirtualSiteWidePermissionRule;
    this.isReplicationGroupPermissionRule = isReplicationGroupPermissionRule;
    this.isDashboardSection = isDashboardSection;
  }

  Iterable<AccessSection> get(TeamForgeBasedAccessSections teamForgeAccess, ProjectConfig config) {
    // This path applies no filtering, so dashboard sections and TeamForge role rules stay too.
    if (teamForgeAccess.keepRightsAddedInGerrit()) {
      return config.getAccessSections();
    } else {
      // The three rule predicates are OR-ed and negated, so a rule passes only when it matches
      // none of them.
      Predicate<PermissionRule> p = isTFProjectRolePermissionRule.or(isTFVirtualSiteWidePremissionRule).or(
          isReplicationGroupPermissionRule).negate();
      // Dashboard sections are excluded after rule filtering, whatever rules they still hold. The
      // result is collected into a new list.
      return Streams.stream(AccessSections.filterPermissionRules(config.getAccessSections(), p)).filter(
          isDashboardSection.negate()).collect(Collectors.toList());
    }
  }

}
