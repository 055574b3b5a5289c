/*
 * Authorizes each authenticated REST request before it reaches a resource, then publishes the
 * Gerrit user to RESTEasy's context. It requires the security context set during authentication
 * and lets the configured integration account through without checks. Otherwise it asks the
 * registered EndpointAuthorizers, and the first one that claims the path decides. Requests that no
 * authorizer claims, or that the claiming one refuses, end in a ForbiddenException.
 */
package com.galroto.gerrit.repository.browser.filter;

import com.galroto.gerrit.annotations.GerritConfigurationHelper;
import com.galroto.gerrit.repository.browser.auth.EndpointAuthorizer;
import com.galroto.gerrit.repository.browser.auth.UserPrincipal;
import com.galroto.rest.auth.AuthenticationContext;
import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Provider
@Priority(2000)
public class GerritAuthorizationFilter implements ContainerRequestFilter {

  private static final Logger LOG = LoggerFactory.getLogger(GerritAuthorizationFilter.class);

  private final String integrationUsername;
  private final DynamicSet<EndpointAuthorizer> authorizers;

  @Inject
  GerritAuthorizationFilter(GerritConfigurationHelper configHelper, DynamicSet<EndpointAuthorizer> authorizers) {
    this.integrationUsername = configHelper.getIntegrationAccountName();
    this.authorizers = authorizers;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    // Without the AuthenticationContext placed by authentication there is no user to check, so the
    // request is rejected before any authorizer runs.
    if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
      LOG.error("User was not authenticated");
      throw OAuthUnauthorizedException.INVALID_REQUEST;
    }

    AuthenticationContext context = (AuthenticationContext) requestContext.getSecurityContext();

    // The principal is cast without a check, so authentication must supply a UserPrincipal.
    UserPrincipal principal = (UserPrincipal) context.getUserPrincipal();
    CurrentUser user = principal.getUser();
    // The match ignores case, so "Integration" and "integration" both skip the authorizers; a user
    // without a username passes null here and never matches.
    if (integrationUsername.equalsIgnoreCase(user.getUserName())) {
        LOG.trace("Integration account {} is by default authorized.", integrationUsername);
        // The user is pushed on both success paths so resources can obtain CurrentUser from
        // RESTEasy's context.
        ResteasyProviderFactory.pushContext(CurrentUser.class, user);
        return;
    }
    UriInfo uriInfo = requestContext.getUriInfo();

    // The first authorizer that handles the endpoint decides.
    boolean handled = false;
    // Iteration follows the DynamicSet's order, so when two authorizers claim the same path only
    // the earlier one is asked.
    for (EndpointAuthorizer authorizer : authorizers) {
        if (authorizer.isHandledEndpoint(uriInfo)) {
            handled = true;
            if (!authorizer.isRequestAuthorized(uriInfo, user)) {
                traceAndThrowForbiddenException("User %s is not authorized to perform operation '%s'", user, uriInfo.getPath());
            }
            break;
        }
    }
    // Endpoints that no authorizer claims are denied by default.
    if (!handled) {
        traceAndThrowForbiddenException("User %s requested not authorized endpoint '%s'", user, uriInfo.getPath());
    }
    ResteasyProviderFactory.pushContext(CurrentUser.class, user);
  }

  /**
   * Declared to return String but always throws, so callers never get a value back; the user in
   * the message is formatted through its toString.
   */
  private String traceAndThrowForbiddenException(String format, Object... params) throws ForbiddenException {
      String msg = String.format(format, params);
      LOG.trace(msg);
      throw new ForbiddenException(msg);
  }

}
