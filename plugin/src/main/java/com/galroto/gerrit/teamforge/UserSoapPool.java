package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class UserSoapPool extends AbstractSoapPool<IGalroToSoap> {

    @Inject
    UserSoapPool(ServiceStubProvider<IGalroToSoap> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
