/*
 * Each call here is a JSON POST to the endpoint plus the method name, not a SOAP message as in the
 * SDK.
 */
package com.galroto.ce.soap60.webservices.cemain;

import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface IGalroToSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface IGalroToSoap {

    String getApiVersion() throws RemoteException;

    String login(String username, String password) throws RemoteException;

    String loginWithToken(String username, String ssoToken) throws RemoteException;

    void logoff(String username, String sessionId) throws RemoteException;

    LinkedApplicationSoapList listSiteWideLinkedApps(String sessionId) throws RemoteException;

    String createSiteWideLinkedApp(String sessionId, String title, String url, String appType, boolean singleSignon) throws RemoteException;

    LinkedApplicationSoapDO getLinkedApplicationData(String sessionId, String linkedAppId) throws RemoteException;

    void setLinkedApplicationData(String sessionId, LinkedApplicationSoapDO data, String iconKey, String iconFileName, String iconMimeType) throws RemoteException;

    void deleteLinkedApp(String sessionId, String linkedAppId) throws RemoteException;

    String createProjectLinkedApp(String sessionId, String projectId, String title, String url, String iconKey, String iconFileName, String iconMimeType, boolean singleSignon) throws RemoteException;

    LinkedApplicationSoapList listProjectLinkedApps(String sessionId, String projectId) throws RemoteException;

    UserSoapDO getUserData(String sessionId, String username) throws RemoteException;

    UserSoapDO getUserByEmail(String sessionId, String email) throws RemoteException;

    UserGroupSoapList getUserGroupListForUser(String sessionId, String username) throws RemoteException;

    ProjectGroupSoapList listProjectGroups(String sessionId) throws RemoteException;

    ProjectSoapDO getProjectData(String sessionId, String projectId) throws RemoteException;

    /**
     * A missing or null result makes the proxy return null, which throws NullPointerException when
     * unboxed to int.
     */
    int getProjectAccessLevel(String sessionId, String projectId) throws RemoteException;

    UserGroupSoapDO getUserGroupData(String sessionId, String groupId) throws RemoteException;

    UserGroupSoapList getUserGroupList(String sessionId) throws RemoteException;

    ProjectSoapList getProjectListForUser(String sessionId, String username, boolean fetchHierarchyPath, boolean includeGroupMembership) throws RemoteException;

    ProjectSoapList getProjectList(String sessionId, boolean fetchHierarchyPath) throws RemoteException;

    ProjectSoapDO getProjectByPath(String sessionId, String projectPath) throws RemoteException;

    ProjectSoapDO createProject(String sessionId, String name, String title, String description) throws RemoteException;

    boolean hasGeneralPermission(String sessionId, String username, String projectId, String operation, String objectId) throws RemoteException;

    boolean hasPermission(String sessionId, String username, String projectId, String operation, String objectId) throws RemoteException;

    String getUserSessionBySoapId(String sessionId) throws RemoteException;
}
