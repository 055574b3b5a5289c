/*
 * SyncService built for one user name by its factory. Running it only invalidates that user's
 * entry in UserSshKeyCache, and every other user's keys stay cached.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.caches.UserSshKeyCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the cached SSH keys of one user, so the next SSH login reads them from TeamForge.
 */
class SshKeysRefresher extends SyncService {
  private static final Logger LOG = LoggerFactory.getLogger(SshKeysRefresher.class);

  interface Factory extends SyncService.Factory<SshKeysRefresher> {}

  private final UserSshKeyCache sshKeyCache;
  private final String username;

  @Inject
  SshKeysRefresher(UserSshKeyCache sshKeyCache, @Assisted String username) {
    this.sshKeyCache = sshKeyCache;
    this.username = username;
  }

  @Override
  protected String serviceName() {
    // The name includes the user name; user name "u1" gives "RefreshSshKeys u1".
    return "RefreshSshKeys " + username;
  }

  @Override
  protected void doRun() throws Exception {
    LOG.info("Refreshing SSH keys of user {}", username);
    // Only invalidates; nothing is loaded here, so the keys are read again on their next lookup.
    sshKeyCache.invalidate(username);
  }
}
