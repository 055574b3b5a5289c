/*
 * Builds TeamForgeRoleData from a role-cluster row. It loads the full role record by id through
 * RoleDataCache and wraps it, together with the row's user class, as
 * DefaultAccessPermissionsRoleData. A failed lookup is logged and rethrown as a RuntimeException,
 * so callers never receive partial data.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.gerrit.caches.RoleDataCache;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates project role data based on role cluster soap row
 */
@Singleton
public class RoleCluster2SoapRowToRoleDataConverter implements Function<RoleCluster2SoapRow, TeamForgeRoleData> {

    private static final Logger LOG = LoggerFactory.getLogger(RoleCluster2SoapRowToRoleDataConverter.class);

    private final RoleDataCache dataCache;

    @Inject
    RoleCluster2SoapRowToRoleDataConverter(RoleDataCache dataCache) {
        this.dataCache = dataCache;
    }

    @Override
    public TeamForgeRoleData apply(final RoleCluster2SoapRow cluster2) {
        RoleSoapDO roleSoapData = getRoleSoapData(cluster2.getRoleId());
        // The user class comes from the cluster row itself, not from the cached role record.
        return new DefaultAccessPermissionsRoleData(roleSoapData, cluster2.getUserClass());
    }

    private RoleSoapDO getRoleSoapData(String roleId) {
        Response<RoleSoapDO> responseData = dataCache.get(roleId);
        // Both a missing payload and an error count as failure. In that case the method never
        // returns normally.
        if(responseData.isPayloadAbsentOrHasError()) {
            String error = String.format("Data retrieval for role %s failed!", roleId);
            LOG.error(error);
            if(responseData.exception().isPresent()) {
                // When the response carries an exception, the value held by its ExceptionWrapper
                // becomes the cause. Otherwise the logged message is used.
                throw new RuntimeException(((ExceptionWrapper) responseData.exception().get()).get());
            } else {
                throw new RuntimeException(error);
            }
        } else {
            return responseData.payload().get();
        }
    }
}
