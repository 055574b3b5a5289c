package com.galroto.ce.soap60.webservices.team;

/** Stands in for the TeamForge SOAP SDK type TeamSoapDO: only the members the plugins use. */
public class TeamSoapDO {

    private String[] memberUserNames;

    public String[] getMemberUserNames() {
        return memberUserNames;
    }
}
