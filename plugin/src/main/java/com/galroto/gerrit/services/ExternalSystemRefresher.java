/*
 * Refreshes the settings of one external system, named by the assisted systemId, when TeamForge
 * external system events are supported. The nested RefreshExternalSystemScheduler feeds requests
 * through DroppingScheduler to RefreshExternalSystemService, which builds this refresher from the
 * web environment through the assisted Factory. A run clears the whole adapter parameter cache,
 * posts a RefreshExternalSystemEvent, and then refreshes the LFS and webhooks configuration, in
 * that order.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemEventsSupported;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ExternalSystemRefreshRun;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.events.RefreshExternalSystemEvent;
import com.galroto.gerrit.lfs.LfsConfigRefresher;
import com.galroto.gerrit.webhooks.WebhooksConfigRefresher;
import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalSystemRefresher extends SyncService {

  @Singleton
  public static class RefreshExternalSystemScheduler extends DroppingScheduler {
    @Inject
    public RefreshExternalSystemScheduler(@ExternalSystemRefreshRun DroppingSchedulerNotifier notifier,
        RefreshExternalSystemService serviceFactory, SynchronizersFactory synchronizers) {
      super(notifier, "RefreshSystem", serviceFactory, synchronizers);
    }
  }

  /**
   * Assisted factory: the String passed to create becomes systemId.
   */
  interface Factory extends SyncService.Factory<ExternalSystemRefresher> {}

  private static final Logger LOG = LoggerFactory.getLogger(ExternalSystemRefresher.class);
  private final TeamForgeScmAdapterParametersCache systemCache;
  private final LfsConfigRefresher lfsRefresher;
  private final WebhooksConfigRefresher webhooksRefresher;
  private final DynamicItem<EventDispatcher> eventDispatcher;
  private final boolean systemEventsSupported;
  private final String systemId;

  @Inject
  ExternalSystemRefresher(TeamForgeScmAdapterParametersCache systemCache,
      LfsConfigRefresher lfsRefresher, WebhooksConfigRefresher webhooksRefresher,
      DynamicItem<EventDispatcher> eventDispatcher,
      @TeamForgeExternalSystemEventsSupported boolean systemEventsSupported,
      @Assisted String systemId) {
    this.systemCache = systemCache;
    this.lfsRefresher = lfsRefresher;
    this.webhooksRefresher = webhooksRefresher;
    this.eventDispatcher = eventDispatcher;
    this.systemEventsSupported = systemEventsSupported;
    this.systemId = systemId;

  }

  @Override
  protected void doRun() throws Exception {
    // With events unsupported the run does nothing at all: no log line, no cache change and no
    // event.
    if (!systemEventsSupported) return;
    LOG.info("Refreshing system: {}", systemId);
    // The cache is cleared before the event and the refreshers run, so anything that reads it
    // afterwards has to load the parameters again.
    systemCache.invalidateAll();
    eventDispatcher.get().postEvent(new RefreshExternalSystemEvent());
    lfsRefresher.refreshConfiguration();
    webhooksRefresher.refreshConfiguration();
  }

  @Singleton
  static class RefreshExternalSystemService extends AbstractServiceFactory {
    @Inject
    protected RefreshExternalSystemService(WebEnv syncEnv) {
      // Binds the service to ExternalSystemRefresher.Factory, so each scheduled request builds a
      // refresher for the parameter it was given.
      super(syncEnv, ExternalSystemRefresher.Factory.class);
    }
  }
}
