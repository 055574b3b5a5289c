package com.galroto.ce.soap60.webservices.rbac;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface IRbacAppSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface IRbacAppSoap {

    RoleSoapList getRoleList(String sessionId, String projectId) throws RemoteException;

    RoleClusterSoapList listClusters(String sessionId, String roleId) throws RemoteException;

    /**
     * RoleGroupSoapList has no fields here, so Gson drops any rows the server returns for this
     * call.
     */
    RoleGroupSoapList listGroupRolesByProject(String sessionId, String projectId) throws RemoteException;

    SoapNamedValues listRolePaths(String sessionId, String roleId, String repositoryId) throws RemoteException;

    UserGroupSoapList getRoleGroupList(String sessionId, String roleId) throws RemoteException;

    RoleSoapList getGlobalRoleList(String sessionId) throws RemoteException;

    RoleSoapList getUserSiteWideRoleList(String sessionId, String username) throws RemoteException;

    RoleSoapList getSiteWideRoleList(String sessionId) throws RemoteException;

    RoleCluster2SoapList listClusterForDefaultAccessPermissions(String sessionId, String projectId) throws RemoteException;

    RoleSoapDO getRoleData(String sessionId, String roleId) throws RemoteException;

    RoleRequestSoapList getPendingRequestedRoles(String sessionId, String projectId) throws RemoteException;
}
