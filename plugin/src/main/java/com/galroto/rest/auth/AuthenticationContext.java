package com.galroto.rest.auth;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * Security context of a request authenticated by one of the filters of this package. Roles are not
 * used; authorization is left to later filters.
 */
public class AuthenticationContext implements SecurityContext
{
    private final String scheme;
    private final boolean secure;
    private final boolean anonymous;
    private final Principal principal;

    public AuthenticationContext( String scheme, boolean secure, boolean anonymous, Principal principal )
    {
        this.scheme = scheme;
        this.secure = secure;
        this.anonymous = anonymous;
        this.principal = principal;
    }

    @Override
    public Principal getUserPrincipal()
    {
        return principal;
    }

    @Override
    public boolean isUserInRole( String role )
    {
        return false;
    }

    @Override
    public boolean isSecure()
    {
        return secure;
    }

    @Override
    public String getAuthenticationScheme()
    {
        return scheme;
    }

    public boolean isAnonymous()
    {
        return anonymous;
    }
}
