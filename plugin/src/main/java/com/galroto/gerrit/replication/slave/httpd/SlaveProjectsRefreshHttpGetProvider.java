/*
 * Points the inherited HTTP GET at the replica's projects refresh path under the sync server
 * listen URI. This is the same path SlaveServletModule serves, so a call reaches
 * SlaveProjectsRefreshServlet.
 */
package com.galroto.gerrit.replication.slave.httpd;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.galroto.gerrit.providers.AbstractHttpGetProvider;
import com.google.inject.Inject;

import java.net.URI;

/**
 * Issues a GET to the replica's projects refresh URL under the sync server listen URI.
 */
public class SlaveProjectsRefreshHttpGetProvider extends AbstractHttpGetProvider {

  @Inject
  SlaveProjectsRefreshHttpGetProvider(@SyncServerListenUri URI listenUri) {
    super(listenUri, RestApiUrls.getSlaveProjectsRefreshUrl());
  }
}
