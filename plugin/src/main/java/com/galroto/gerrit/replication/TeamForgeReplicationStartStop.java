/*
 * Extends the replication plugin's start and stop hooks with TeamForge-specific steps, in a fixed
 * order. Start first uploads the master public key and hands any failure to GerritKiller. It then
 * fills the destination configuration cache, registers the tf-repl transport with JGit and runs
 * the parent start. Finally it resets replication status in TeamForge for each replica id held in
 * the cache. Stop clears the destination cache before running the parent stop.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.GerritKiller;
import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.systemstatus.ServerInformation;
import com.google.inject.Inject;
import com.googlesource.gerrit.plugins.replication.OnStartStop;
import com.googlesource.gerrit.plugins.replication.PushAll;
import com.googlesource.gerrit.plugins.replication.ReplicationConfig;
import com.googlesource.gerrit.plugins.replication.ReplicationQueue;

import java.util.Set;

import org.eclipse.jgit.transport.Transport;

public class TeamForgeReplicationStartStop  extends OnStartStop {
  private final GerritKiller gerritKiller;
  private final ReplicationStatusReporter statusReporter;
  private final ReplicationMasterPubKeyUploader pubKeyUploader;
  private final TeamForgeDestintationConfigurationCache dstConfigurationCache;
  private final TeamForgeReplicationTransportProtocol tfReplicationTransportProtocol;

  @Inject
  TeamForgeReplicationStartStop(final ReplicationQueue queue,
                                final PushAll.Factory faFactory,
                                final ReplicationConfig config,
                                final GerritKiller gerritKiller,
                                final ServerInformation srvInfo,
                                final DynamicItem<EventDispatcher> eventDispatcher,
                                final ReplicationStatusReporter starusReporter,
                                final ReplicationMasterPubKeyUploader pubKeyUploader,
                                final TeamForgeDestintationConfigurationCache dstConfigurationCache,
                                final TeamForgeReplicationTransportProtocol tfReplicationTransportProtocol) {
    super(srvInfo, faFactory, queue, config, eventDispatcher);
    this.gerritKiller = gerritKiller;
    this.statusReporter = starusReporter;
    this.pubKeyUploader = pubKeyUploader;
    this.dstConfigurationCache = dstConfigurationCache;
    this.tfReplicationTransportProtocol = tfReplicationTransportProtocol;
  }

  @Override
  public void start() {
    // The key upload comes first, and any failure is reported to GerritKiller before the caches or
    // transport are touched.
    uploadPubKey();
    dstConfigurationCache.fill();
    // Registered before super.start, so tf-repl URIs can be opened by any pushes that the parent
    // start triggers.
    Transport.register(tfReplicationTransportProtocol);
    super.start();
    // Runs last, because the replica ids are read from the cache that fill populated above.
    resetReplicationStatusInTeamForge();
  }

  @Override
  public void stop() {
    this.dstConfigurationCache.invalidateAll();
    super.stop();
  }

  private void uploadPubKey() {
    ReplicationMasterPubKeyUploader.Status status = this.pubKeyUploader.upload();
    // Every status other than SUCCESS reaches GerritKiller: READ_FAILED and UPLOAD_FAILED get
    // specific messages, and any other failure status keeps the generic one.
    if (ReplicationMasterPubKeyUploader.Status.SUCCESS != status) {
      String msg = "Server public key upload failed for unknown reason";
      if (ReplicationMasterPubKeyUploader.Status.READ_FAILED == status) {
        msg = "Server public key upload failed. Cannot read external system data";
      } else if (ReplicationMasterPubKeyUploader.Status.UPLOAD_FAILED == status) {
        msg = "Server public key upload failed while setting external system data";
      }
      this.gerritKiller.execute(msg);
    }
  }

  private void resetReplicationStatusInTeamForge() {
    final Set<String> replicas = this.dstConfigurationCache.getAllReplicaIds();
    this.statusReporter.reset(replicas);
  }

}
