/*
 * Maps a TeamForge site-wide role id to Gerrit group UUIDs. It reads the role row from the
 * site-wide roles cache and hands it to SiteWideRoleToGerritGroup.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

@Singleton
public class RawSiteWideRoleToGerritGroup implements
        Function<String, Set<AccountGroup.UUID>> {

    private final SiteWideRolesCache siteWideRolesCache;
    private final SiteWideRoleToGerritGroup siteWideRoleToGerritGroup;

    @Inject
    RawSiteWideRoleToGerritGroup(SiteWideRolesCache siteWideRolesCache,
                                 SiteWideRoleToGerritGroup siteWideRoleToGerrigGroup) {
        this.siteWideRolesCache = siteWideRolesCache;
        this.siteWideRoleToGerritGroup = siteWideRoleToGerrigGroup;
    }

    @Override
    public Set<AccountGroup.UUID> apply(String roleId) {
        Response<RoleSoapRow> roleResp = siteWideRolesCache.get(roleId);
        // If the cached response has no payload, the result is an empty set. No error is logged
        // here, and any error held in the response is ignored.
        if(roleResp.payload().isPresent()) {
            return siteWideRoleToGerritGroup.apply(roleResp.payload().get());
        } else {
            return Collections.emptySet();
        }
    }
}
