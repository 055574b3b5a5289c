/*
 * Pairs the token's user name with the Gerrit user resolved for it, as the security principal of
 * an API request.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;

import java.security.Principal;

/**
 * The principal of an API request: the Gerrit user the token's user name maps to.
 */
public class UserPrincipal implements Principal {
    /**
     * Null for the anonymous principal. toString then returns null as well.
     */
    private final String name;
    private final CurrentUser user;

    UserPrincipal(String name, CurrentUser user) {
        this.name = name;
        this.user = user;
    }

    @Override
    public String getName() {
        return name;
    }

    public CurrentUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        return name;
    }
}
