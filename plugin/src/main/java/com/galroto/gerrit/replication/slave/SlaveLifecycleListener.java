/*
 * Refreshes the replica's setup once when the plugin starts. All-Projects is checked first, and a
 * false result is handed to GerritKiller with a reason. Replica registration is then started
 * through the registrator's delayed call, and stop() does nothing.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.GerritKiller;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SlaveLifecycleListener implements LifecycleListener {

  private static final Logger LOG = LoggerFactory.getLogger(SlaveLifecycleListener.class);

  private final GerritKiller gerritKiller;
  private final ReplicaRegistrator registrator;
  private final ReplicaAllProjectsEnsurer allProjectsEnsurer;

  @Inject
  SlaveLifecycleListener(GerritKiller gerritKiller,
                         ReplicaRegistrator registrator,
                         ReplicaAllProjectsEnsurer allProjectsEnsurer) {
    this.registrator = registrator;
    this.gerritKiller = gerritKiller;
    this.allProjectsEnsurer = allProjectsEnsurer;
  }

  @Override
  public void start() {
    LOG.debug("Refreshing slave configuration - started");
    if (!allProjectsEnsurer.ensure()) {
      gerritKiller.execute("Ensuring replication All-Projects failed");
    }
    // Runs after the All-Projects check whatever its result, once gerritKiller.execute has
    // returned.
    registrator.delayledRegister();
    LOG.debug("Refreshing slave configuration - finished");
  }

  @Override
  public void stop() {
  }
}
