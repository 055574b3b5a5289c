/*
 * Unwraps the cached SOAP response for a user's site-wide roles into a plain list, so callers
 * never see the Response wrapper.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.caches.UserSiteWideRolesCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The site-wide roles TeamForge gives a user; none when they cannot be read.
 */
@Singleton
public class UserSiteWideRolesProvider {
    private static final Logger LOG = LoggerFactory.getLogger(UserSiteWideRolesProvider.class);

    private final UserSiteWideRolesCache rolesCache;

    @Inject
    UserSiteWideRolesProvider(UserSiteWideRolesCache rolesCache) {
        this.rolesCache = rolesCache;
    }

    public Iterable<RoleSoapRow> get(String username) {
        Response<RoleSoapList> roles = rolesCache.get(username);
        // The error is logged but not thrown, and the payload check below still decides what is
        // returned.
        if (roles.exception().isPresent()) {
            Response.logError(LOG, roles, "Cannot get site-wide roles of user {}", username);
        }
        // A present payload with null data rows is treated the same as no payload: an empty list.
        if (!roles.payload().isPresent() || roles.payload().get().getDataRows() == null) {
            return Collections.emptyList();
        }
        // Arrays.asList wraps the payload's array without copying it.
        return Arrays.asList(roles.payload().get().getDataRows());
    }
}
