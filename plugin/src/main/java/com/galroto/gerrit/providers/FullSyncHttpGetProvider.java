/*
 * Supplies AbstractHttpGetProvider with the sync server's listen URI and the full refresh path
 * from RestApiUrls.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.google.inject.Inject;

import java.net.URI;

public class FullSyncHttpGetProvider extends AbstractHttpGetProvider {
  @Inject
  FullSyncHttpGetProvider(@SyncServerListenUri URI listenUri) {
    super(listenUri, RestApiUrls.getFullRefreshUrl());
  }
}
