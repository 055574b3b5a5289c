/*
 * Provides the TeamForge group backend. It passes the group description, membership, role-name,
 * site-wide-role and project caches to AbstractGroupBackend, which holds the shared behavior.
 * Group suggestion is the only operation handled here, and it is delegated to
 * GroupSuggesterService.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.backends.TeamForgeGroupDescription;
import com.galroto.gerrit.backends.TeamForgeRoleName;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.providers.TeamForgeGroupMembership;
import com.galroto.gerrit.workers.GroupSuggesterService;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;

/**
 * TeamForge group backend.
 */
@Singleton
public class TeamForgeGroupBackend extends AbstractGroupBackend {
    private final GroupSuggesterService suggestService;

    @Inject
    TeamForgeGroupBackend(TeamForgeGroupDescriptionBasic.Factory basicFactory, TeamForgeGroupDescription groupDescription,
                          TeamForgeGroupMembership membershipCache, TeamForgeRoleName basicCache, SiteWideRolesCache siteWideRolesCache,
                          GroupSuggesterService suggestService, TeamForgeProjectCache projCache) {
        super(basicFactory, groupDescription, membershipCache, basicCache, siteWideRolesCache, projCache);
        this.suggestService = suggestService;
    }

    @Override
    public Collection<GroupReference> suggest(String name, ProjectControl projectControl) {
        // When no ProjectControl is given, a null project is passed, so suggestions are requested
        // without project context.
        Project project = null;
        if (projectControl != null) {
            project = projectControl.getProject();
        }
        // The service's collection is returned directly, without filtering or copying here.
        return suggestService.get(name, project);
    }
}
