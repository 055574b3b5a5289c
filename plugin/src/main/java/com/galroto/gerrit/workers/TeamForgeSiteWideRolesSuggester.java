/*
 * Suggests site-wide role group references whose names contain the typed text. After the feature
 * flag it resolves the project id and reads the project's access level from the cache. It then
 * builds fixed references for scm_view, scm_commit, scm_admin and scm_delete at that level, plus a
 * project-admin role. It appends the current user's site-wide roles that IsSiteWideRoleApplicable
 * accepts for the level. The candidates are filtered by case-insensitive substring match and
 * returned as a list in that order, so duplicates can appear.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.converters.GerritProjectToRepositoryDataConverter;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.predicates.IsSiteWideRoleApplicable;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.providers.TeamForgeAllSiteWideRolesProvider;
import com.galroto.gerrit.providers.UserSiteWideRolesProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@Singleton
@SuppressWarnings("javadoc")
public class TeamForgeSiteWideRolesSuggester {

  private final Provider<IdentifiedUser> currentUserProvider;
  private final boolean supportSiteWiderRoles;
  private final TeamForgeProjectCache teamForgeProjectCache;
  private final UserSiteWideRolesProvider userSiteWideRolesProvider;
  private final GerritProjectToRepositoryDataConverter projToRepoConverter;
  private final TeamForgeAllSiteWideRolesProvider allSiteWideRolesProvider;

  @Inject
  TeamForgeSiteWideRolesSuggester(final Provider<IdentifiedUser> currentUserProvider,
      final TeamForgeProjectCache teamForgeProjectCache,
      final UserSiteWideRolesProvider userSiteWideRolesProvider,
      final GerritProjectToRepositoryDataConverter projToRepoConverter,
      final TeamForgeAllSiteWideRolesProvider allSiteWideRolesProvider,
      @TeamForgeSupportSiteWideRoles boolean supportSiteWiderRoles) {
    this.teamForgeProjectCache = teamForgeProjectCache;
    this.projToRepoConverter = projToRepoConverter;
    this.currentUserProvider = currentUserProvider;
    this.userSiteWideRolesProvider = userSiteWideRolesProvider;
    this.allSiteWideRolesProvider = allSiteWideRolesProvider;
    this.supportSiteWiderRoles = supportSiteWiderRoles;
  }

  public Collection<GroupReference> suggest(String name, Project project) {
    if (!supportSiteWiderRoles) {
      return Collections.emptySet();
    }
    // A null project, or one the converter cannot resolve, ends with an empty set, and so does a
    // project whose access level has no payload.
    String projectId = getTeamForgeProjectId(project);
    if (projectId == null) {
      return Collections.emptySet();
    }
    Response<AccessLevel> levelResp = teamForgeProjectCache.getAccessLevel(projectId);
    if (!levelResp.payload().isPresent()) {
      return Collections.emptySet();
    }
    AccessLevel level = levelResp.payload().get();
    // The four scm role references are looked up with this project's access level, while the
    // project-admin reference takes no level.
    GroupReference read = GroupReferenceDataProvider.getSiteWideRoleReference(level, "scm_view");
    GroupReference commit = GroupReferenceDataProvider.getSiteWideRoleReference(level, "scm_commit");
    GroupReference admin = GroupReferenceDataProvider.getSiteWideRoleReference(level, "scm_admin");
    GroupReference delete = GroupReferenceDataProvider.getSiteWideRoleReference(level, "scm_delete");
    GroupReference projAdmin = GroupReferenceDataProvider.getSiteWideProjectAdminRoleReference();
    // This order becomes the result order: admin, commit, read, delete, project admin, then the
    // user's roles.
    Iterable<GroupReference> possibilities = Lists.newArrayList(admin, commit, read, delete, projAdmin);
    possibilities = Iterables.concat(possibilities, getUserSiteWideRoles(level));
    List<GroupReference> result = new ArrayList<>();
    String nameInLowerCase = name.toLowerCase();
    for (GroupReference reference : possibilities) {
      // The match ignores case, so an empty name returns every candidate.
      if (reference.getName().toLowerCase().contains(nameInLowerCase)) {
        result.add(reference);
      }
    }
    return result;
  }

  /**
   * A parent project named TF-Projects/abc gives abc. Other projects go through the repository
   * converter and give null without a payload.
   */
  private String getTeamForgeProjectId(Project project) {
    if (project == null) {
      return null;
    }
    if (new IsParentProject().test(project.getNameKey())) {
      String name = project.getName();
      return name.substring("TF-Projects/".length(), name.length());
    } else {
      Response<RepositoryData> repoData = projToRepoConverter.convert(project);
      if (!repoData.payload().isPresent()) {
        return null;
      }
      return repoData.payload().get().getProjectId();
    }
  }

  private Iterable<GroupReference> getUserSiteWideRoles(AccessLevel level) {
    // Keeps only the roles that IsSiteWideRoleApplicable accepts for the level and converts each
    // with AccountGroupUtil.TO_SITE_WIDE_GROUP_REFERENCE, collecting them eagerly into a list.
    return Streams.stream(getSugestableSiteWideRolesForUser()).filter(new IsSiteWideRoleApplicable(level))
        .map(AccountGroupUtil.TO_SITE_WIDE_GROUP_REFERENCE).collect(Collectors.toList());
  }

  private Iterable<RoleSoapRow> getSugestableSiteWideRolesForUser() {
    // The user's effective groups decide which provider supplies the candidate roles.
    IdentifiedUser user = currentUserProvider.get();
    Iterable<RoleSoapRow> siteWideRoles;
    // Site admins may pick any site-wide role, others only their own.
    if (user.getEffectiveGroups().contains(AccountGroupUtil.newSiteAdminsUUID())) {
      siteWideRoles = allSiteWideRolesProvider.get();
    } else {
      siteWideRoles = userSiteWideRolesProvider.get(user.getUserName());
    }
    return siteWideRoles;
  }
}
