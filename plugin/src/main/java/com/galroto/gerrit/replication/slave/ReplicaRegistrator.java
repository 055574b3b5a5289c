/*
 * Registers this Gerrit with TeamForge as a replica of the master's external system, at most once
 * per stored id. delayledRegister only schedules register on the injected executor. register
 * returns early when ReplicationSlaveConfig already holds an id. Otherwise it builds the request
 * from several sources: the host of the canonical web URL (or of the sync listen URI), the sync
 * port and scheme, the SSH port from gerrit.config, and the path of the Gerrit URL. It then stores
 * the returned id, so later starts skip the call.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this Gerrit as a replica server of the master's external system in TeamForge, unless
 * it already holds a replica id. TeamForge reaches the replica's sync API on the console port and
 * its git (SSH) port.
 */
@Singleton
public class ReplicaRegistrator {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicaRegistrator.class);
  /**
   * Seconds between scheduling and the registration attempt.
   */
  private static final long REGISTRATION_DELAY = 10L;
  /**
   * Port sent when gerrit.config has no sshd.listenAddress, or one without a colon.
   */
  private static final int DEFAULT_SSH_PORT = 29418;

  private final ScheduledExecutorService executor;
  private final PrivateApi privateApi;
  private final ReplicationSlaveConfig slaveConfig;
  private final GerritUrlFromExternalSystemProvider gerritUrlProvider;
  private final String masterExternalSystemId;
  private final URI syncListenUri;
  private final String canonicalWebUrl;
  private final Config config;

  @Inject
  ReplicaRegistrator(ScheduledExecutorService executor,
                     PrivateApi privateApi,
                     ReplicationSlaveConfig slaveConfig,
                     GerritUrlFromExternalSystemProvider gerritUrlProvider,
                     @TeamForgeExternalSystemId String masterExternalSystemId,
                     @SyncServerListenUri URI syncListenUri,
                     @Nullable @CanonicalWebUrl String canonicalWebUrl,
                     @GerritServerConfig Config config) {
    this.executor = executor;
    this.privateApi = privateApi;
    this.slaveConfig = slaveConfig;
    this.gerritUrlProvider = gerritUrlProvider;
    this.masterExternalSystemId = masterExternalSystemId;
    this.syncListenUri = syncListenUri;
    this.canonicalWebUrl = canonicalWebUrl;
    this.config = config;
  }

  /**
   * Registers a few seconds after start, when this Gerrit answers on its ports.
   */
  public void delayledRegister() {
    // Runs on the executor's thread, so the caller at start-up does not block on the TeamForge
    // call.
    executor.schedule(new Runnable() {
      @Override
      public void run() {
        register();
      }
    }, REGISTRATION_DELAY, TimeUnit.SECONDS);
  }

  void register() {
    // A stored id means registration already succeeded on an earlier start. An empty value is read
    // back as null, so it counts as unregistered.
    String replicaId = slaveConfig.getReplicaId();
    if (replicaId != null) {
      LOG.info("Replica is registered in TeamForge as {}", replicaId);
      return;
    }
    String hostname = getHostname();
    // The hostname serves as the server id, as part of the name and as the host TeamForge connects
    // to. The ssl flag is true only for an "https" sync listen URI.
    Response<String> response = privateApi.addExternalSystemReplica(masterExternalSystemId,
        hostname, "Gerrit replica " + hostname, "Registered by the replica on start",
        hostname, syncListenUri.getPort(), getSshPort(),
        "https".equals(syncListenUri.getScheme()), getViewerContextPath());
    // On failure nothing is stored. The next start tries again, because getReplicaId is still
    // null.
    if (response.isPayloadAbsentOrHasError()) {
      Response.logError(LOG, response, "Registering replica {} in TeamForge failed", hostname);
      return;
    }
    // The payload is known to be present here, because the check above returned on an absent
    // payload.
    slaveConfig.setReplicaId(response.payload().get());
    LOG.info("Replica {} registered in TeamForge as {}", hostname, response.payload().get());
  }

  private String getHostname() {
    // The canonical web URL wins when set. Without it, the host of the sync server listen URI is
    // used.
    if (!Strings.isNullOrEmpty(canonicalWebUrl)) {
      return URI.create(canonicalWebUrl).getHost();
    }
    return syncListenUri.getHost();
  }

  /**
   * The port of sshd.listenAddress ("host:port", "*:port" or ":port").
   */
  private int getSshPort() {
    String listen = config.getString("sshd", null, "listenAddress");
    // lastIndexOf keeps a bracketed IPv6 host intact. For example, "[::1]:29418" gives colon 5,
    // and "*:29418" gives colon 1.
    int colon = listen == null ? -1 : listen.lastIndexOf(':');
    if (colon < 0) {
      return DEFAULT_SSH_PORT;
    }
    // Everything after the last colon must be a number. For example, "host:" leaves an empty
    // string, which makes parseInt throw.
    return Integer.parseInt(listen.substring(colon + 1));
  }

  /**
   * The context path of the Gerrit URL TeamForge knows ("" when Gerrit is served at the root).
   */
  private String getViewerContextPath() {
    Optional<String> gerritUrl = gerritUrlProvider.get();
    // With no Gerrit URL known to TeamForge, the path is "". nullToEmpty covers a URI with no path
    // component.
    return gerritUrl.isPresent() ? Strings.nullToEmpty(URI.create(gerritUrl.get()).getPath()) : "";
  }
}
