/*
 * Lets anyone, anonymous included, call the API root and the documentation path.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

/**
 * The API versions and the documentation redirect: open to everyone, anonymous included.
 */
public class VersionAuthorizer implements EndpointAuthorizer {
    @Override
    public boolean isHandledEndpoint(UriInfo uriInfo) {
        String path = RepositoryAuthorizer.path(uriInfo);
        // The empty path is the API root after RepositoryAuthorizer.path removes the slash.
        return path.isEmpty() || path.equals("documentation");
    }

    @Override
    public boolean isRequestAuthorized(UriInfo uriInfo, CurrentUser user) {
        return true;
    }
}
