/*
 * Authorizes the change endpoints for any identified user and leaves finer checks to the handlers.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

/**
 * Endpoints under 2/changes: any signed-in user. Which changes the user sees and what the user
 * may do to them is decided by the Gerrit queries and views the handlers run as that user.
 */
public class ChangeAuthorizer implements EndpointAuthorizer {
    @Override
    public boolean isHandledEndpoint(UriInfo uriInfo) {
        String path = RepositoryAuthorizer.path(uriInfo);
        // Requiring the exact path or a slash after it keeps a path such as "2/changesets" out.
        return path.equals("2/changes") || path.startsWith("2/changes/");
    }

    @Override
    public boolean isRequestAuthorized(UriInfo uriInfo, CurrentUser user) {
        return user.isIdentifiedUser();
    }
}
