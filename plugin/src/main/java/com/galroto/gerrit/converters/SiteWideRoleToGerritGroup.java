/*
 * Maps a TeamForge site-wide role to the set of Gerrit group UUIDs its members belong to. The
 * role's clusters are read from the cache. Each SCM cluster, and the "project_admin" cluster, adds
 * virtual-role UUIDs that depend on the role's prevent-inheritance flag. The role's own site-wide
 * UUID is always added once the clusters load. A failed load is logged and gives an empty set.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.RoleClusterRowsCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts site wide roles from TeamForge to Gerrit groups.
 */
@Singleton
public class SiteWideRoleToGerritGroup implements
        Function<RoleSoapRow, Set<AccountGroup.UUID>> {

    private static final String SCM_CLUSTER_PREFIX = "scm_";
    private static final Logger LOG = LoggerFactory.getLogger(SiteWideRoleToGerritGroup.class);

    private final RoleClusterRowsCache roleClusterRowsCache;

    /**
     * replaceFirst treats the prefix as a regular expression and removes its first match. For
     * example, "scm_view" gives "view".
     */
    public static String extractClusterId(final String clusterId) {
        return clusterId.replaceFirst(SCM_CLUSTER_PREFIX, "");
    }

    @Inject
    public SiteWideRoleToGerritGroup(final RoleClusterRowsCache roleClusterRowsCache) {
        this.roleClusterRowsCache = roleClusterRowsCache;
    }

    @Override
    public Set<AccountGroup.UUID> apply(RoleSoapRow role) {
        Set<AccountGroup.UUID> result = new HashSet<>();
        Response<RoleClusterSoapRow[]> clustersResp = roleClusterRowsCache.get(role.getId());
        if(clustersResp.payload().isPresent()) {
            RoleClusterSoapRow[] clusters = clustersResp.payload().get();
            for (final RoleClusterSoapRow clusterRow : clusters) {
                String clusterId = clusterRow.getOperationClusterName();
                // The prefix test ignores case. "project_admin" must match exactly, and any other
                // cluster adds nothing.
                if(clusterId.toLowerCase().startsWith(SCM_CLUSTER_PREFIX) ||
                        "project_admin".equals(clusterId)) {
                    result.addAll(computeRoles(role, clusterId));
                }
            }
            // Added whenever the clusters loaded, even if no cluster matched.
            result.add(AccountGroupUtil.newSiteWideRole(role));
        } else {
            Response.logError(LOG, clustersResp, "Cannot get clusters for role: {}", role.getId());
        }
        return result;
    }

    /**
     * For "project_admin", a role that prevents inheritance gets nothing, and otherwise gets one
     * virtual UUID. For an SCM cluster such as "scm_view", the PUBLIC and GATED UUIDs for "view"
     * are always returned. PRIVATE is added only when inheritance is not prevented, giving two or
     * three UUIDs.
     */
    private List<AccountGroup.UUID> computeRoles(RoleSoapRow roleRow, String clusterId) {
        if ("project_admin".equals(clusterId)) {
            if (roleRow.getPreventInheritance()) {
                return Collections.emptyList();
            }
            return Lists.newArrayList(AccountGroupUtil
                    .newSiteWideVirtualRoleUUID("project_admin"));
        }
        String cluster = extractClusterId(clusterId);
        List<AccountGroup.UUID> result = Lists.newArrayList(
                AccountGroupUtil.newSiteWideVirtualRoleUUID(cluster, AccessLevel.PUBLIC),
                AccountGroupUtil.newSiteWideVirtualRoleUUID(cluster, AccessLevel.GATED)
        );
        if(roleRow.getPreventInheritance()) {
            return result;
        }
        result.add(AccountGroupUtil.newSiteWideVirtualRoleUUID(cluster, AccessLevel.PRIVATE));
        return result;
    }

}
