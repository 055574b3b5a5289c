package com.galroto.ce.soap60.webservices.integrationdata;

import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface IIntegrationDataAppSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface IIntegrationDataAppSoap {

    String getNamespaceId(String sessionId, String namespace) throws RemoteException;

    String getDataByKey(String sessionId, String namespaceId, String objectId, String key) throws RemoteException;
}
