/*
 * Pools ScmListenerApi clients under the same parallel call limit as the SOAP stub pools, so the
 * listener service gets the same bounded reuse.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class ScmListenerApiPool extends AbstractSoapPool<ScmListenerApi> {

    @Inject
    ScmListenerApiPool(ServiceStubProvider<ScmListenerApi> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
