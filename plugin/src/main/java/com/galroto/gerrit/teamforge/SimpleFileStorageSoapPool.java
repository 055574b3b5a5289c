/*
 * Bounds parallel use of file storage service stubs to the configured remote call limit, reusing
 * idle stubs through AbstractSoapPool.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.google.inject.Inject;

class SimpleFileStorageSoapPool extends AbstractSoapPool<ISimpleFileStorageAppSoap> {

    @Inject
    SimpleFileStorageSoapPool(ServiceStubProvider<ISimpleFileStorageAppSoap> provider, @ParallelRemoteCallLimit int limit) {
        super(provider, limit);
    }
}
