package com.galroto.rest.auth;

import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.Principal;

/**
 * Turns the claims of a verified access token into the principal of the request.
 */
public interface OAuthPrincipalProvider
{
    Principal getAnonymousPrincipal();

    Principal getPrincipal( ReadOnlyJWTClaimsSet claims );
}
