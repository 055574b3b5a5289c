/*
 * Turns a TeamForge access token into a UserPrincipal. The subject claim is the user name, and an
 * absent token gives a principal with a null name.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.galroto.rest.auth.OAuthPrincipalProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.Principal;

/**
 * Maps the subject of a TeamForge access token to the Gerrit user of that name; no name gives the
 * anonymous user.
 */
@Singleton
public class UserPrincipalProvider implements OAuthPrincipalProvider {
    private final GerritCurrentUserProvider userProvider;

    @Inject
    UserPrincipalProvider(GerritCurrentUserProvider userProvider) {
        this.userProvider = userProvider;
    }

    @Override
    public Principal getAnonymousPrincipal() {
        // The null name is passed to the user provider as well.
        return principal(null);
    }

    @Override
    public Principal getPrincipal(ReadOnlyJWTClaimsSet claims) {
        // Only the JWT subject is used; other claims are ignored.
        return principal(claims.getSubject());
    }

    private UserPrincipal principal(String username) {
        // A new principal is built per call, with its user resolved from the name at that moment.
        return new UserPrincipal(username, userProvider.apply(username));
    }
}
