/*
 * Contract for one group of API endpoints: whether it handles a request path, and whether a user
 * may call it.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

/**
 * Decides for the endpoints it handles whether a user may call them.
 */
public interface EndpointAuthorizer {
    boolean isHandledEndpoint(UriInfo uriInfo);

    boolean isRequestAuthorized(UriInfo uriInfo, CurrentUser user);
}
