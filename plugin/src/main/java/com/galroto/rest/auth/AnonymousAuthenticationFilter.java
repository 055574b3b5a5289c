/*
 * Gives every request a security context: an AuthenticationContext that an earlier filter
 * installed is kept, otherwise an anonymous one from OAuthPrincipalProvider is set.
 */
package com.galroto.rest.auth;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * Runs after the other authentication filters: a request none of them authenticated gets the
 * anonymous principal.
 */
@Provider
@Priority( Priorities.AUTHENTICATION + 1 )
public class AnonymousAuthenticationFilter implements ContainerRequestFilter
{
    public static final String AUTHENTICATION_SCHEME = "Anonymous";

    private final OAuthPrincipalProvider principalProvider;

    public AnonymousAuthenticationFilter( OAuthPrincipalProvider principalProvider )
    {
        this.principalProvider = principalProvider;
    }

    @Override
    public void filter( ContainerRequestContext requestContext ) throws IOException
    {
        // Authentication filters with the lower AUTHENTICATION priority run first, so their
        // context is already in place here.
        if ( requestContext.getSecurityContext() instanceof AuthenticationContext )
        {
            return;
        }
        // The secure flag follows the request URI's scheme: https in any letter case gives true,
        // http gives false.
        boolean ssl = requestContext.getUriInfo().getRequestUri().getScheme().equalsIgnoreCase( "https" );
        requestContext.setSecurityContext( new AuthenticationContext( AUTHENTICATION_SCHEME, ssl, true,
                                                                      principalProvider.getAnonymousPrincipal() ) );
    }
}
