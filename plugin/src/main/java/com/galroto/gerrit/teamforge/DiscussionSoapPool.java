/*
 * Pool of discussion service stubs, capped at the configured number of parallel remote calls; all
 * pooling logic is inherited.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class DiscussionSoapPool extends AbstractSoapPool<IDiscussionAppSoap> {

    @Inject
    DiscussionSoapPool(ServiceStubProvider<IDiscussionAppSoap> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
