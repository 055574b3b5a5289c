/*
 * Exposes the cached list of all TeamForge user groups as plain SOAP rows.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.caches.UserGroupsCache;
import com.galroto.gerrit.teamforge.Responses;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Every user group of TeamForge, from the user groups cache.
 */
@Singleton
public class TeamForgeAllUserGroupsProvider {

    private final UserGroupsCache userGroupsCache;

    @Inject
    TeamForgeAllUserGroupsProvider(UserGroupsCache userGroupsCache) {
        this.userGroupsCache = userGroupsCache;
    }

    public Iterable<UserGroupSoapRow> get() {
        // Reads the cache on every call, so the result follows cache refreshes.
        return Responses.getPayloads(userGroupsCache.getAll());
    }
}
