/*
 * Describes one TeamForge replica as a replication destination configuration: the constructor
 * reads id, host, ports and SSL flag from the SOAP replica record, takes delay and thread count
 * from ReplicationSettings, and builds the push remote through TeamForgeRemoteConfigProvider. The
 * project list is not fixed at construction; getProjects, addProject and removeProject look up
 * this replica's entry in TeamForgeReplicationConfigurationCache on every call, and getProjects
 * always appends All-Projects. The retry delay is read from a per-replica handler on each call, so
 * it can change over time. Equality and hashing use only the replica id.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.galroto.gerrit.concurrency.DroppingExecutor;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.googlesource.gerrit.plugins.replication.DestinationConfiguration;

import java.net.URISyntaxException;
import java.util.Objects;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.transport.RemoteConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TeamForge-based replication destination configuration. Information from
 * TeamForge is used to populate destinations. Only active repositories
 * and All-Projects are replicated.
 */
public class TeamForgeDestinationConfiguration extends DestinationConfiguration
    implements DroppingExecutor.Params {

  public static interface Factory {
    TeamForgeDestinationConfiguration create(ReplicaDataSoapDO replica);
  }

  private static final String ADMIN_URL_FORMAT = "gerrit://gerrit@%s:%d/";
  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeDestinationConfiguration.class);

  private final int webPort;
  private final String hostName;
  private final String replicaId;
  private final ImmutableList<String> adminUrls;
  private final String allProjectName;
  private final long replicationDelay;
  private final int threads;
  private final RemoteConfig remoteConfig;
  private final TeamForgeReplicationConfigurationCache replicationConfigCache;
  private final String apiUrl;
  private final ReplicationRetryDelayHandler delayProvider;

  @Inject
  TeamForgeDestinationConfiguration(ReplicationSettings settings,
      AllProjectsNameProvider allProjectNameProvider,
      TeamForgeRemoteConfigProvider replicationConfigFactory,
      TeamForgeReplicationConfigurationCache replicationConfigCache,
      ReplicationRetryDelayHandlersCache delayProvider,
      @Assisted ReplicaDataSoapDO replica) throws URISyntaxException {
    // The superclass receives an empty remote named "" and an empty Config; this class overrides
    // the getters the destination reads instead of filling those objects.
    super(new RemoteConfig(new Config(), ""), new Config());
    this.replicationConfigCache = replicationConfigCache;
    // The delay handler is fetched once here; invalidating the handlers cache later does not swap
    // the instance held by an existing configuration.
    this.delayProvider = delayProvider.get(replica.getId());
    this.replicaId = replica.getId();
    this.hostName = replica.getHostname();
    this.webPort = replica.getConsolePort();
    this.apiUrl = (replica.getSsl() ? "https://" : "http://") + hostName + ":" + webPort + "/api";
    // Holds exactly one admin URL, built from the replica port rather than the console port.
    this.adminUrls = ImmutableList.of(getAdminUrl(replica));
    this.replicationDelay = settings.getReplicationDelay();
    this.threads = settings.getThreads();
    this.remoteConfig = replicationConfigFactory.get(replica, settings);
    this.allProjectName = allProjectNameProvider.get().get();
  }

  // Interface methods

  @Override
  public boolean createMissingRepos() {
    return true;
  }

  @Override
  public ImmutableList<String> getAdminUrls() {
    return adminUrls;
  }

  @Override
  public ImmutableList<String> getAuthGroupNames() {
    return ImmutableList.of();
  }

  @Override
  public int getDelay() {
    // Narrowing cast from long; a delay outside the int range wraps around.
    return (int) replicationDelay;
  }

  @Override
  public int getLockErrorMaxRetries() {
    return 0;
  }

  @Override
  public int getPoolThreads() {
    return threads;
  }

  @Override
  public ImmutableList<String> getProjects() {
    Optional<TeamForgeReplicationConfigurationCache.ReplicationConfiguration> configOpt = replicationConfigCache.get(replicaId);
    if (!configOpt.isPresent()) {
      logReplicaConfigNotFound();
      // When the replica has no replication configuration, only All-Projects is replicated and an
      // error is logged on each such call.
      return ImmutableList.of(allProjectName);
    }
    TeamForgeReplicationConfigurationCache.ReplicationConfiguration config = configOpt.get();
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    // Example: active repositories [a, b] give [a, b, All-Projects]; duplicates are not removed,
    // since ImmutableList keeps them.
    builder.addAll(config.getActiveByName());
    builder.add(allProjectName);
    return builder.build();
  }

  @Override
  public String getRemoteNameStyle() {
    return "slash";
  }

  @Override
  public int getRetryDelay() {
    // Read on each call, so the value follows whatever the per-replica handler currently reports;
    // the long is narrowed to int.
    return (int) delayProvider.getCurrentDelay();
  }

  @Override
  public boolean replicatePermissions() {
    return true;
  }

  @Override
  public boolean replicateProjectDeletions() {
    return false;
  }

  @Override
  public boolean replicateHiddenProjects() {
    return true;
  }

  // Own methods

  public boolean containsProject(String repoName) {
    // Builds a fresh set from getProjects each call, so the check follows the latest cached
    // configuration, including the All-Projects-only fallback.
    return Sets.<String> newHashSet(getProjects()).contains(repoName);
  }

  public void addProject(String repoName) {
    Optional<TeamForgeReplicationConfigurationCache.ReplicationConfiguration> configOpt = replicationConfigCache.get(replicaId);
    if (!configOpt.isPresent()) {
      logReplicaConfigNotFound();
      // With no configuration for the replica, the project is not recorded anywhere; only the
      // error is logged.
      return;
    }
    TeamForgeReplicationConfigurationCache.ReplicationConfiguration config = configOpt.get();
    config.addActiveByName(repoName);
  }

  public String getReplicaId() {
    return replicaId;
  }

  @Override
  public int hashCode() {
    // Hash and equality both depend only on replicaId, so two configurations built from different
    // replica data for the same id compare equal.
    return replicaId.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TeamForgeDestinationConfiguration) {
      return Objects.equals(this.replicaId,
          ((TeamForgeDestinationConfiguration) obj).replicaId);
    }
    return false;
  }

  String getHostName() {
    return hostName;
  }

  @Override
  public RemoteConfig getRemoteConfig() {
    return remoteConfig;
  }

  int getWebPort() {
    return webPort;
  }

  String getApiUrl() {
    return apiUrl;
  }

  void removeProject(String repoName) {
    Optional<TeamForgeReplicationConfigurationCache.ReplicationConfiguration> configOpt = replicationConfigCache.get(replicaId);
    if (!configOpt.isPresent()) {
      logReplicaConfigNotFound();
      // As in addProject, a missing configuration means nothing is removed and only an error is
      // logged.
      return;
    }
    TeamForgeReplicationConfigurationCache.ReplicationConfiguration config = configOpt.get();
    config.removeFromActiveByName(repoName);
  }

  private String getAdminUrl(ReplicaDataSoapDO replica) {
    return String.format(ADMIN_URL_FORMAT, replica.getHostname(),
        replica.getPort());
  }

  private void logReplicaConfigNotFound() {
    LOG.error("Cannot get replication configuration for replica: {}", replicaId);
  }
}
