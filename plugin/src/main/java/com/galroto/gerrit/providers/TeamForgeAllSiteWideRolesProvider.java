/*
 * Returns every site-wide role held in SiteWideRolesCache: get reads all cached responses and
 * passes them to Responses.getPayloads, whose result is returned as role rows.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.teamforge.Responses;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeAllSiteWideRolesProvider {

    private final SiteWideRolesCache cache;

    @Inject
    TeamForgeAllSiteWideRolesProvider(SiteWideRolesCache cache) {
        this.cache = cache;
    }

    public Iterable<RoleSoapRow> get() {
        return Responses.<RoleSoapRow>getPayloads(cache.getAll());
    }
}
