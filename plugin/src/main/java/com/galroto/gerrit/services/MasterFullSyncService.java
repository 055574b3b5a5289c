/*
 * Creates the master full sync for the scheduler, taking a MasterFullSync from the web injector
 * and ignoring the parameter.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.concurrency.SyncService;
import com.google.inject.Inject;

public class MasterFullSyncService implements FullSyncService {
  private final WebEnv syncEnv;

  @Inject
  MasterFullSyncService(WebEnv syncEnv) {
    this.syncEnv = syncEnv;
  }

  @Override
  public SyncService create(String param) {
    return syncEnv.webInjector.getInstance(MasterFullSync.class);
  }
}
