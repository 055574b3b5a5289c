package com.galroto.ce.soap60.webservices.team;

/** Stands in for the TeamForge SOAP SDK type TeamSoapList: only the members the plugins use. */
public class TeamSoapList {

    private TeamSoapRow[] dataRows;

    public TeamSoapRow[] getDataRows() {
        return dataRows;
    }
}
