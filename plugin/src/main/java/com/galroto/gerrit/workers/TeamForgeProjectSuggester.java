/*
 * Suggests project-role group references from typed text of the form "project title: role name".
 * The text is split on ": ". The current user's cached project list is then searched with ever
 * longer leading parts as the title prefix. The first search that finds projects has them
 * converted with the remaining parts as the role name, capped at ten results. Users with no name,
 * or whose name starts with "plugin ", get nothing.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.gerrit.caches.UserProjectsListCache;
import com.galroto.gerrit.converters.ProjectRowsToGroupReferences;
import com.galroto.gerrit.predicates.FindProjectWithTitlePrefix;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@Singleton
@SuppressWarnings("javadoc")
public class TeamForgeProjectSuggester {

  private static final String PLUGIN_USERNAME_PREFIX = "plugin ";
  private final Provider<CurrentUser> userProvider;
  private final UserProjectsListCache userProjectsCache;
  private final FindProjectWithTitlePrefix findProjectWithPrefix;
  private final ProjectRowsToGroupReferences projRowsToGroupReferences;

  @Inject
  TeamForgeProjectSuggester(
      Provider<CurrentUser> userProvider,
      UserProjectsListCache userProjectsCache,
      FindProjectWithTitlePrefix findProjectWithPrefix,
      ProjectRowsToGroupReferences projRowsToGroupReferences) {
    this.userProvider = userProvider;
    this.userProjectsCache = userProjectsCache;
    this.findProjectWithPrefix = findProjectWithPrefix;
    this.projRowsToGroupReferences = projRowsToGroupReferences;
  }

  public Collection<GroupReference> suggest(String prefix) {
    String username = userProvider.get().getUserName();
    // A null user name or a name beginning with "plugin " returns an empty set before any cache
    // lookup.
    if (username == null || username.startsWith(PLUGIN_USERNAME_PREFIX)) {
      return Collections.emptySet();
    }
    // For example, "My Proj: Dev" splits into [My Proj, Dev]. i=1 searches the title prefix My
    // Proj with role name Dev, and i=2 searches My Proj: Dev with an empty role name.
    String[] parts = prefix.split(": ");
    Response<Iterable<ProjectSoapRow>> projectList = userProjectsCache.get(username);
    if (projectList.payload().isPresent()) {
      Iterable<ProjectSoapRow> rows = projectList.payload().get();
      // Try ever longer project title prefixes; the remaining parts form the role name.
      for (int i = 1; i <= parts.length; i++) {
        String projName = buildProjectName(parts, i);
        Iterable<ProjectSoapRow> projects = findProjectWithPrefix.filter(rows, projName);
        // The shortest prefix that finds any project wins, so a longer title containing ": " is
        // tried only when every shorter one matched nothing.
        if (!Iterables.isEmpty(projects)) {
          String roleName = buildRoleName(parts, i);
          // Iterables.limit caps the results at 10 before they go into the HashSet, so duplicates
          // can leave fewer than 10.
          return Sets.newHashSet(
              Iterables.limit(projRowsToGroupReferences.convert(projects, roleName), 10));
        }
      }
    }
    return Collections.emptySet();
  }

  private String buildProjectName(String[] parts, int lastPart) {
    return Joiner.on(": ").join(Arrays.copyOfRange(parts, 0, lastPart));
  }

  /**
   * When firstPart equals parts.length the range is empty and the role name is the empty string.
   */
  private String buildRoleName(String[] parts, int firstPart) {
    return Joiner.on(": ").join(Arrays.copyOfRange(parts, firstPart, parts.length));
  }
}
