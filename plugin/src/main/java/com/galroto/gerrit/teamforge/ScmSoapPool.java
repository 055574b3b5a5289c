/*
 * Pool of SCM service stubs, bounded by the parallel remote call limit, with acquisition and reuse
 * handled by the base class.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class ScmSoapPool extends AbstractSoapPool<IScmAppSoap> {

    @Inject
    ScmSoapPool(ServiceStubProvider<IScmAppSoap> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
