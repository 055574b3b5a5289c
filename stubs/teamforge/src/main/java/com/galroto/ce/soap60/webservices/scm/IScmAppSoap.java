/*
 * Each call is a JSON POST to the endpoint plus the method name, not a SOAP message.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.types.SoapNamedValues;
import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface IScmAppSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface IScmAppSoap {

    String addExternalSystem(String sessionId, String adapterType, String title, String description, SoapNamedValues adapterParams) throws RemoteException;

    ExternalSystemSoapDO getExternalSystem(String sessionId, String externalSystemId) throws RemoteException;

    /**
     * For void methods the server's result is ignored, and only a fault in the answer makes this
     * throw.
     */
    void setExternalSystemData(String sessionId, ExternalSystemSoapDO data) throws RemoteException;

    String getAuthorizedKeys(String sessionId) throws RemoteException;

    String getAuthorizedKeysForUser(String sessionId, String username) throws RemoteException;

    RepositorySoapDO getRepositoryDataById(String sessionId, String repositoryId) throws RemoteException;

    Repository2SoapDO getRepository2DataById(String sessionId, String repositoryId) throws RemoteException;

    void setRepositoryData(String sessionId, Repository2SoapDO data) throws RemoteException;

    RepositorySoapList getRepositoryListForExternalSystem(String sessionId, String externalSystemId, String username) throws RemoteException;

    RepositorySoapList getRepositoryList(String sessionId, String projectId) throws RemoteException;

    ReplicatedRepositorySoapList getReplicatedRepositoryList(String sessionId, String externalSystemId) throws RemoteException;

    ReplicaServerSoapList getReplicaListForExternalSystem(String sessionId, String externalSystemId, boolean includeAll) throws RemoteException;

    ReplicaRepositorySoapList getReplicaRepositoryList(String sessionId, String replicaId) throws RemoteException;

    ReplicaDataSoapDO getReplicaData(String sessionId, String replicaId) throws RemoteException;

    void setReplicaData(String sessionId, ReplicaDataSoapDO data) throws RemoteException;

    ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList2(String sessionId, String adapterName) throws RemoteException;

    String getSCMCheckoutCommand(String sessionId, String repositoryId, String username) throws RemoteException;
}
