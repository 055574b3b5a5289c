/*
 * Exposes TeamForge role-based access control queries as methods that each return a Response.
 * Every public method builds an anonymous RemoteCallable and hands it to
 * AbstractRemote.doRemoteCall, which supplies the IRbacAppSoap stub and session id to call().
 * name() returns a label that carries the call's arguments. The stub pool, session provider,
 * shared RemoteAccessSynchronizer, metrics and retry count all go to the base class. So does a
 * nested connection ensurer, which probes the RBAC service with a pending-role-request query.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleRequestSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

@Singleton
public class RbacSoap extends AbstractRemote<IRbacAppSoap> {

    @Inject
    RbacSoap(RbacSoapPool rbac,
             RbacAppEnsurer ensurer,
             TeamForgeSessionIdProvider sessionIdProvider,
             RemoteAccessSynchronizer remoteAccessSync,
             TeamForgeSoapApiMetrics teamForgeSoapApiMetrics,
             @MaximumRemoteCallRetry int retries) throws AuthException {
        super(rbac, sessionIdProvider, remoteAccessSync, ensurer, teamForgeSoapApiMetrics, retries);
    }

    public Response<RoleSoapList> getRoleList(final String projectId) {
        // projectId is captured by the anonymous class, so it cannot be reassigned. The session id
        // is not known here; it arrives as the first argument of call() and goes first to the stub
        // as well.
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public String name() {
                return String.format("getRoleList(%s)", projectId);
            }

            @Override
            public RoleSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getRoleList(sessionId, projectId);
            }
        });
    }

    /**
     * The public method name is singular but the stub operation is listClusters. The label from
     * name() uses the public name.
     */
    public Response<RoleClusterSoapList> listCluster(final String roleId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleClusterSoapList>() {
            @Override
            public String name() {
                return String.format("listCluster(%s)", roleId);
            }

            @Override
            public RoleClusterSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.listClusters(sessionId, roleId);
            }
        });
    }

    /**
     * Same pattern as getRoleList, keyed by project. The result lists role-to-group assignments
     * instead of roles.
     */
    public Response<RoleGroupSoapList> listGroupRolesByProject(final String projectId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleGroupSoapList>() {
            @Override
            public String name() {
                return String.format("listGroupRolesByProject(%s)", projectId);
            }

            @Override
            public RoleGroupSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.listGroupRolesByProject(sessionId, projectId);
            }
        });
    }

    /**
     * Both ids are forwarded in the order roleId, repoId, and both appear in the label. For
     * example, ids r1 and g2 give listRolePaths(r1, g2).
     */
    public Response<SoapNamedValues> listRolePaths(final String roleId, final String repoId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, SoapNamedValues>() {
            @Override
            public String name() {
                return String.format("listRolePaths(%s, %s)", roleId, repoId);
            }

            @Override
            public SoapNamedValues call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.listRolePaths(sessionId, roleId, repoId);
            }
        });
    }

    /**
     * Keyed by role rather than by project. It returns the user groups from the cemain package,
     * not an RBAC list type.
     */
    public Response<UserGroupSoapList> getRoleGroupList(final String roleId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, UserGroupSoapList>() {
            @Override
            public String name() {
                return String.format("getRoleGroupList(%s)", roleId);
            }

            @Override
            public UserGroupSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getRoleGroupList(sessionId, roleId);
            }
        });
    }

    /**
     * Takes no arguments, so the label is a constant string and only the session id reaches the
     * stub.
     */
    public Response<RoleSoapList> getGlobalRoleList() {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public String name() {
                return "getGlobalRoleList()";
            }

            @Override
            public RoleSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getGlobalRoleList(sessionId);
            }
        });
    }

    /**
     * username is forwarded unchanged. String.format renders a null username as null in the label.
     */
    public Response<RoleSoapList> getUserSiteWideRoleList(final String username) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public String name() {
                return String.format("getUserSiteWideRoleList(%s)", username);
            }

            @Override
            public RoleSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getUserSiteWideRoleList(sessionId, username);
            }
        });
    }

    public Response<RoleSoapList> getSiteWideRoleList() {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public String name() {
                return "getSiteWideRoleList()";
            }

            @Override
            public RoleSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getSiteWideRoleList(sessionId);
            }
        });
    }

    /**
     * Returns RoleCluster2SoapList, a different list type from the one listCluster returns, scoped
     * to the given project.
     */
    public Response<RoleCluster2SoapList> listClusterForDefaultAccessPermissions(final String projectId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleCluster2SoapList>() {
            @Override
            public String name() {
                return String.format("listClusterForDefaultAccessPermissions(%s)", projectId);
            }

            @Override
            public RoleCluster2SoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.listClusterForDefaultAccessPermissions(sessionId, projectId);
            }
        });
    }

    /**
     * Fetches a single RoleSoapDO for roleId rather than a list.
     */
    public Response<RoleSoapDO> getRoleData(final String roleId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapDO>() {
            @Override
            public String name() {
                return String.format("getRoleData(%s)", roleId);
            }

            @Override
            public RoleSoapDO call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getRoleData(sessionId, roleId);
            }
        });
    }

    /**
     * Supplies the connection check used by AbstractRemote. The SoapAppConnectionEnsurer base
     * receives the shared status, session provider, synchronizer and reconnect interval. This
     * subclass only defines which remote call serves as the probe.
     */
    private static class RbacAppEnsurer extends SoapAppConnectionEnsurer<IRbacAppSoap, RoleRequestSoapList> {

        @Inject
        RbacAppEnsurer(SharedTeamForgeStatus sharedTeamForgeStatus,
                       TeamForgeSessionIdProvider teamForgeSessionIdProvider,
                       RemoteAccessSynchronizer remoteCallSyncProvider,
                       @ReconnectInterval long reconnectInterval) {
            super(sharedTeamForgeStatus, teamForgeSessionIdProvider, remoteCallSyncProvider, reconnectInterval);
        }

        @Override
        public RoleRequestSoapList call(IRbacAppSoap rbac, String sessionId) throws RemoteException {
            // The probe's result type, RoleRequestSoapList, matches the second type parameter. The
            // project id is a fixed literal, so the check does not depend on any caller's data.
            return rbac.getPendingRequestedRoles(sessionId, "proj1001");
        }

        @Override
        public String name() {
            return "RbacSoap app ensurer (uses getPendingRequestedRoles(proje10001) to ensure connection)";
        }

        @Override
        public boolean requireSession() {
            // Returning true declares that the probe needs a valid session id.
            return true;
        }
    }
}
