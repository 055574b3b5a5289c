/*
 * Removes dashboard access sections that carry a different TeamForge project ID, but only when
 * project hierarchy sync is enabled. Sections are matched by name prefix, then checked against
 * PROJ_ID_PATTERN, and removed from the config in place.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
class DifferentProjectDashboardSectionRemover {

  /**
   * Captures a trailing "(proj<digits>)" suffix; for example, "refs/meta/dashboards/team
   * (proj1002)" yields proj1002.
   */
  private static final Pattern PROJ_ID_PATTERN = Pattern.compile("\\((proj\\d+)\\)$");
  private final boolean syncProjHierarchy;

  @Inject
  DifferentProjectDashboardSectionRemover(
      @TeamForgeSyncProjectHierarchy boolean syncProjHierarchy) {
    this.syncProjHierarchy = syncProjHierarchy;
  }

  public void remove(ProjectConfig config, RepositoryData repoData) {
    remove(config, repoData.getProjectId());
  }

  public void remove(ProjectConfig config, String projectId) {
    if (!syncProjHierarchy) {
      return;
    }
    for (AccessSection section : config.getAccessSections()) {
      String name = section.getName();
      if (name.startsWith("refs/meta/dashboards/")) {
        Matcher matcher = PROJ_ID_PATTERN.matcher(name);
        // Sections without the suffix are kept. With projectId "proj1001", the example section
        // above is removed.
        if (matcher.find() && !projectId.equals(matcher.group(1))) {
          config.remove(section);
        }
      }
    }
  }

  /**
   * Same prefix test as in remove, exposed as a predicate so ExistingAccessConfigurationGetter can
   * drop dashboard sections.
   */
  static class IsDashboardSection implements Predicate<AccessSection> {
    @Override
    public boolean test(AccessSection input) {
      return input.getName().startsWith("refs/meta/dashboards/");
    }
  }
}
