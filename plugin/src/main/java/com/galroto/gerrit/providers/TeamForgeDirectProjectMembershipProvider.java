/*
 * Maps the cached list of a user's TeamForge projects to one direct-member Gerrit group UUID per
 * project.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserProjectsListCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "direct project member" groups of the projects a user is a member of in person, not
 * through a user group.
 */
@Singleton
class TeamForgeDirectProjectMembershipProvider {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeDirectProjectMembershipProvider.class);

    private final UserProjectsListCache userProjects;

    @Inject
    TeamForgeDirectProjectMembershipProvider(UserProjectsListCache userProjects) {
        this.userProjects = userProjects;
    }

    Iterable<AccountGroup.UUID> get(String username) {
        Response<Iterable<ProjectSoapRow>> projects = userProjects.get(username);
        // A response without a payload is logged and yields no groups. A failed lookup therefore
        // removes these memberships instead of throwing.
        if (!projects.payload().isPresent()) {
            Response.logError(LOG, projects, "Cannot get projects of user {}", username);
            return Collections.emptySet();
        }
        // A set, so a project listed twice yields one UUID.
        Set<AccountGroup.UUID> groups = new HashSet<>();
        for (ProjectSoapRow project : projects.payload().get()) {
            // The UUID is derived from the project id alone, so the same project always maps to
            // the same group.
            groups.add(AccountGroupUtil.newDirectProjectMemberUUID(project.getId()));
        }
        return groups;
    }
}
