/*
 * Singleton scheduler for SSH key refreshes that adds no logic of its own: it wires the
 * SshKeysRefreshRun-qualified notifier, the name "RefreshSshKeys" and SshKeysService into
 * DroppingScheduler.
 */
package com.galroto.gerrit.schedulers;

import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.services.SshKeysService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SshKeysScheduler extends DroppingScheduler {
  @Inject
  protected SshKeysScheduler(@SshKeysRefreshRun DroppingSchedulerNotifier notifier,
                             SshKeysService service, SynchronizersFactory synchronizersFactory) {
    super(notifier, "RefreshSshKeys", service, synchronizersFactory);
  }
}
