package com.galroto.gerrit.services;

import com.galroto.gerrit.concurrency.DroppingScheduler;

/**
 * Creates the service that runs one full sync.
 */
public interface FullSyncService extends DroppingScheduler.ServiceFactory {
}
