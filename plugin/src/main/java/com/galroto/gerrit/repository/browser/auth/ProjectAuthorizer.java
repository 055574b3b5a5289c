/*
 * Reuses RepositoryAuthorizer's visibility check with the "2/projects/" prefix. The one exception
 * is repoCategories, which is not a project name and is open to identified users.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;

import javax.ws.rs.core.UriInfo;

/**
 * Endpoints under 2/projects/: the repository categories for any signed-in user, a project's
 * configuration when the project is visible (changes to it are checked for ownership by the
 * handlers).
 */
public class ProjectAuthorizer extends RepositoryAuthorizer {
    private static final String PREFIX = "2/projects/";

    @Inject
    ProjectAuthorizer(ProjectControl.GenericFactory controlFactory) {
        super(controlFactory, PREFIX);
    }

    @Override
    public boolean isRequestAuthorized(UriInfo uriInfo, CurrentUser user) {
        // Checked before the super call, which would otherwise look up a project named
        // "repoCategories".
        if (path(uriInfo).equals(PREFIX + "repoCategories")) {
            return user.isIdentifiedUser();
        }
        return super.isRequestAuthorized(uriInfo, user);
    }
}
