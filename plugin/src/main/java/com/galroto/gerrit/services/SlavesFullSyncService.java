/*
 * Supplies SlavesFullSync instances through its factory, using the injected WebEnv.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class SlavesFullSyncService extends AbstractServiceFactory {

  @Inject
  SlavesFullSyncService(WebEnv syncEnv) {
    super(syncEnv, SlavesFullSync.Factory.class);
  }
}
