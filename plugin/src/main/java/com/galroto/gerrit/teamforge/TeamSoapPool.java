package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class TeamSoapPool extends AbstractSoapPool<ITeamAppSoap> {

    @Inject
    TeamSoapPool(ServiceStubProvider<ITeamAppSoap> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
