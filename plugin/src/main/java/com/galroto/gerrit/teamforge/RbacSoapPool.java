/*
 * Limits concurrent use of RBAC service stubs to the parallel remote call limit, reusing
 * AbstractSoapPool unchanged.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class RbacSoapPool extends AbstractSoapPool<IRbacAppSoap> {

    @Inject
    RbacSoapPool(ServiceStubProvider<IRbacAppSoap> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
