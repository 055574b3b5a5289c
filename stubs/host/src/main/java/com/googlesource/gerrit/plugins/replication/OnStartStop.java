// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.systemstatus.ServerInformation;
import com.google.gerrit.server.git.WorkQueue;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the destinations and the queue with the plugin; at server start-up, when so configured,
 * pushes all projects.
 */
public class OnStartStop implements LifecycleListener {
  private static final Logger LOG = LoggerFactory.getLogger(OnStartStop.class);

  private final ServerInformation srvInfo;
  private final PushAll.Factory pushAll;
  private final ReplicationQueue queue;
  private final ReplicationConfig config;
  @Inject
  private WorkQueue workQueue;

  /**
   * This stub ignores the eventDispatcher argument, while the plugin uses the dispatcher to report
   * the results of the push of all projects that it starts.
   */
  protected OnStartStop(ServerInformation srvInfo, PushAll.Factory pushAll,
      ReplicationQueue queue, ReplicationConfig config,
      DynamicItem<EventDispatcher> eventDispatcher) {
    this.srvInfo = srvInfo;
    this.pushAll = pushAll;
    this.queue = queue;
    this.config = config;
  }

  @Override
  public void start() {
    config.startup(workQueue);
    queue.start();
    if (srvInfo.getState() == ServerInformation.State.STARTUP
        && config.isReplicateAllOnPluginStart()) {
      // The push of all projects runs here at once on the calling thread, while the plugin
      // schedules it to start after a delay.
      pushAll.create().run();
    }
  }

  @Override
  public void stop() {
    queue.stop();
    int dropped = config.shutdown();
    if (dropped > 0) {
      LOG.warn("Cancelled {} replication events during shutdown", dropped);
    }
  }
}
