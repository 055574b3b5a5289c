package com.galroto.ce.soap60.webservices.filestorage;

import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface ISimpleFileStorageAppSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface ISimpleFileStorageAppSoap {

    String startFileUpload(String sessionId) throws RemoteException;

    void write(String sessionId, String fileKey, byte[] data) throws RemoteException;

    void endFileUpload(String sessionId, String fileKey) throws RemoteException;
}
