/*
 * Suggests group references for one project's roles whose names start with a prefix. suggest()
 * combines two sources. The first is the project's own admin and member groups, used only when
 * hierarchy sync is enabled. The second is the project's cached role rows, filtered by name prefix
 * and converted to group references. When the role cache has no payload, only the native groups
 * are returned, and that set may be empty.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.RoleRowsCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.converters.ProjectRoleToGroupReference;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.predicates.GroupReferenceStartWithPredicate;
import com.galroto.gerrit.predicates.ProjectRoleNameStartsWithPredicate;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

@Singleton
@SuppressWarnings("javadoc")
public class TeamForgeProjectRoleForProjectSuggester {

  private final RoleRowsCache roleRowsCache;
  private final ProjectRoleToGroupReference converter;
  private final GroupReferenceDataProvider groupReferenceProvider;
  /**
   * A boxed Boolean that filterProjectNativeGroups unboxes, so it must be bound to a non-null
   * value.
   */
  private final Boolean syncTfProjectHierarchy;

  @Inject
  TeamForgeProjectRoleForProjectSuggester(final RoleRowsCache roleRowsCache,
      final ProjectRoleToGroupReference converter,
      final GroupReferenceDataProvider groupReferenceProvider,
      @TeamForgeSyncProjectHierarchy final Boolean syncTfProjectHierarchy) {
    this.converter = converter;
    this.roleRowsCache = roleRowsCache;
    this.groupReferenceProvider = groupReferenceProvider;
    this.syncTfProjectHierarchy = syncTfProjectHierarchy;
  }

  public Collection<GroupReference> suggest(String projectId, String rolePrefix) {
    Collection<GroupReference> nativeGroups = filterProjectNativeGroups(projectId, rolePrefix);
    Response<Iterable<TeamForgeRoleData>> roleListResp = roleRowsCache.get(projectId);
    if (roleListResp.payload().isPresent()) {
      // A new HashSet is built so that a group produced by both sources appears only once, by
      // GroupReference equality.
      return Sets.newHashSet(Iterables.concat(nativeGroups, filter(rolePrefix, roleListResp.payload().get())));
    }
    return nativeGroups;
  }

  private Collection<GroupReference> filter(String prefix, Iterable<TeamForgeRoleData> roles) {
    ProjectRoleNameStartsWithPredicate predicate = new ProjectRoleNameStartsWithPredicate(prefix);
    // Rows whose role name fails ProjectRoleNameStartsWithPredicate are dropped before each is
    // converted by ProjectRoleToGroupReference.
    return Streams.stream(roles).filter(predicate).map(converter).collect(Collectors.toSet());
  }

  private Collection<GroupReference> filterProjectNativeGroups(String projectId, String rolePrefix) {
    if (!syncTfProjectHierarchy) {
      return Collections.emptySet();
    }
    ImmutableSet<GroupReference> projectGroups = new ImmutableSet.Builder<GroupReference>()
        .add(groupReferenceProvider.getProjectAdminReference(projectId),
            groupReferenceProvider.getProjectMemberReference(projectId)).build();
    // If the project id itself starts with the prefix, both groups return unfiltered: id abc with
    // prefix ab does, and so does an empty prefix. Otherwise each reference is tested with
    // GroupReferenceStartWithPredicate.
    if (projectId.startsWith(rolePrefix)) {
      return projectGroups;
    }
    GroupReferenceStartWithPredicate predicate = new GroupReferenceStartWithPredicate(rolePrefix);
    return projectGroups.stream().filter(predicate).collect(Collectors.toSet());
  }
}
