/*
 * Supplies the HTTP GET target for a full refresh, built by AbstractHttpGetProvider from the sync
 * server's listen URI and the full-refresh path in RestApiUrls.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.google.inject.Inject;

import java.net.URI;

public class SlavesFullSyncHttpGetProvider extends AbstractHttpGetProvider {

    @Inject
    SlavesFullSyncHttpGetProvider(@SyncServerListenUri URI listenUri) {
        super(listenUri, RestApiUrls.getSlavesFullRefreshUrl());
    }
}
