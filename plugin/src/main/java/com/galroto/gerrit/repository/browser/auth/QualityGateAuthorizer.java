/*
 * Authorizes any identified user for the quality gate endpoints.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

/**
 * The list of available quality gates (2/qualityGates): any signed-in user.
 */
public class QualityGateAuthorizer implements EndpointAuthorizer {
    @Override
    public boolean isHandledEndpoint(UriInfo uriInfo) {
        // There is no slash check, so any path beginning with "2/qualityGates" is handled.
        return RepositoryAuthorizer.path(uriInfo).startsWith("2/qualityGates");
    }

    @Override
    public boolean isRequestAuthorized(UriInfo uriInfo, CurrentUser user) {
        return user.isIdentifiedUser();
    }
}
