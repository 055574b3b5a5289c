package com.galroto.ce.soap60.webservices.team;

import com.galroto.ce.soap60.webservices.cemain.UserSoapList;
import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface ITeamAppSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface ITeamAppSoap {

    TeamSoapList getTeamListForProject(String sessionId, String projectId) throws RemoteException;

    TeamSoapDO getTeamData(String sessionId, String teamId) throws RemoteException;

    UserSoapList getTeamMemberList(String sessionId, String teamId) throws RemoteException;
}
