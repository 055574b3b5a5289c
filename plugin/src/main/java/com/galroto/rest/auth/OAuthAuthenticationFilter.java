/*
 * Authenticates JAX-RS requests that present an OAuth2 bearer token, which is taken from the
 * Authorization header or else from an access_token query parameter. The token is parsed and
 * validated by AccessTokenParser, and each parse failure becomes a specific
 * OAuthUnauthorizedException. On success the filter installs an AuthenticationContext whose
 * principal is anonymous when the token's "amr" claim is missing or empty, and is built from the
 * claims otherwise. Requests that are already authenticated, or that carry no token, pass through
 * unchanged, which leaves other filters free to authenticate them.
 */
package com.galroto.rest.auth;

import com.galroto.ctf.oauth.AccessTokenParser;
import com.galroto.ctf.oauth.BearerAccessToken;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.oauth.exceptions.InvalidJwkKeyException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenSignatureException;
import com.galroto.ctf.oauth.exceptions.TokenExpiredException;
import com.galroto.ctf.oauth.exceptions.TokenNotValidYetException;
import com.galroto.ctf.oauth.exceptions.UntrustedIssuerException;
import com.galroto.ctf.oauth.exceptions.WrongAudienceException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

@Priority( Priorities.AUTHENTICATION )
@Provider
public class OAuthAuthenticationFilter implements ContainerRequestFilter
{
    public static final String AUTHENTICATION_SCHEME = "OAuth2";

    private final OAuthPrincipalProvider principalProvider;

    private final AccessTokenParser tokenParser;

    public OAuthAuthenticationFilter( OAuthPrincipalProvider principalProvider, AccessTokenParser tokenParser )
    {
        this.principalProvider = principalProvider;
        this.tokenParser = tokenParser;
    }

    private static BearerAccessToken findToken( ContainerRequestContext request )
    {
        String authorizationHeader = request.getHeaderString( HttpHeaders.AUTHORIZATION );
        if ( authorizationHeader != null )
        {
            // A header that is not a bearer header yields null here, and the search then falls
            // back to the query parameter instead of failing.
            BearerAccessToken token = BearerAccessToken.fromAuthorizationHeader( authorizationHeader );
            if ( token != null )
            {
                return token;
            }
        }
        String parameter = request.getUriInfo().getQueryParameters().getFirst( "access_token" );
        // An empty access_token value is treated the same as an absent one.
        if ( parameter != null && !parameter.isEmpty() )
        {
            return BearerAccessToken.fromString( parameter );
        }
        return null;
    }

    @Override
    public void filter( ContainerRequestContext requestContext ) throws IOException
    {
        // Do nothing if authentication was done previously
        // to the current request.
        if ( requestContext.getSecurityContext() instanceof AuthenticationContext )
        {
            // Filter out requests already authenticated during the current request
            return;
        }

        // The previous-authentication check runs first, so an already set AuthenticationContext is
        // never replaced even when a token is present.
        BearerAccessToken token = findToken( requestContext );

        // If no access token was provided, skip this authentication filter
        if ( token == null )
        {
            return;
        }

        ReadOnlyJWTClaimsSet claimsSet = null;

        // If any of the earlier exception types extend InvalidTokenException, their place ahead of
        // it is what keeps their specific error; a general parse failure also ends as
        // INVALID_TOKEN.
        try
        {
            claimsSet = tokenParser.parse( token.getAccessToken() );
        }
        catch ( InvalidJwkKeyException e )
        {
            throw OAuthUnauthorizedException.TOKEN_INVALID_JWK_KEYID;
        }
        catch ( InvalidTokenSignatureException e )
        {
            throw OAuthUnauthorizedException.TOKEN_SIGNATURE_INVALID;
        }
        catch ( TokenNotValidYetException e )
        {
            throw OAuthUnauthorizedException.TOKEN_NOT_VALID_YET;
        }
        catch ( TokenExpiredException e )
        {
            throw OAuthUnauthorizedException.TOKEN_EXPIRED;
        }
        catch ( UntrustedIssuerException e )
        {
            throw OAuthUnauthorizedException.TOKEN_FROM_UNTRUSTED_ISSUER;
        }
        catch ( WrongAudienceException e )
        {
            throw OAuthUnauthorizedException.TOKEN_FOR_WRONG_AUDIENCE;
        }
        catch ( InvalidTokenException e )
        {
            throw OAuthUnauthorizedException.INVALID_TOKEN;
        }
        catch ( AccessTokenParseException e )
        {
            throw OAuthUnauthorizedException.INVALID_TOKEN;
        }

        // The secure flag follows the request URI scheme, compared without regard to case, so
        // "HTTPS" also counts.
        boolean ssl = requestContext.getUriInfo().getRequestUri().getScheme().equalsIgnoreCase( "https" );
        // The cast is unchecked: an "amr" claim that is not a collection fails with a
        // ClassCastException rather than being treated as absent.
        @SuppressWarnings("unchecked")
        Collection<String> amr = (Collection<String>) claimsSet.getCustomClaim( "amr" );
        if ( amr == null || amr.isEmpty() )
        {
            // With no authentication methods recorded, the token is accepted but mapped to the
            // anonymous principal, and the third flag is set to true.
            requestContext.setSecurityContext(
                            new AuthenticationContext( AUTHENTICATION_SCHEME,
                                                       ssl,
                                                       true,
                                                       principalProvider.getAnonymousPrincipal() ) );
        }
        else
        {
            // A non-empty "amr" lets the principal provider build the user from the full claim
            // set, with the flag set to false.
            requestContext.setSecurityContext(
                            new AuthenticationContext( AUTHENTICATION_SCHEME,
                                                       ssl,
                                                       false,
                                                       principalProvider.getPrincipal( claimsSet ) ) );
        }
    }

}
