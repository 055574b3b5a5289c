/*
 * Reads and writes this replica's settings. The TeamForge replica id lives in the integration
 * config, and saving it there makes it survive restarts. The groups allowed to push are read only
 * from gerrit.config.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.providers.IntegrationConfig;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.Config;

/**
 * Settings of this replica: the TeamForge replica server id it was registered under (kept in
 * teamforge-integration.config, [teamforge] replicaId) and the groups allowed to push to it
 * (gerrit.config, [teamforge] replicaAllowGroup, one value per group name).
 */
@Singleton
public class ReplicationSlaveConfig {
  private static final String SECTION = "teamforge";
  private static final String REPLICA_ID = "replicaId";
  private static final String ALLOW_GROUP = "replicaAllowGroup";

  private final IntegrationConfig integrationConfig;
  private final Config gerritConfig;

  @Inject
  ReplicationSlaveConfig(IntegrationConfig integrationConfig, @GerritServerConfig Config gerritConfig) {
    this.integrationConfig = integrationConfig;
    this.gerritConfig = gerritConfig;
  }

  /**
   * Null until the replica is registered with TeamForge.
   */
  public String getReplicaId() {
    // Read on every call, not cached, so a value written by setReplicaId is seen at once.
    return Strings.emptyToNull(integrationConfig.get().getString(SECTION, null, REPLICA_ID));
  }

  void setReplicaId(String replicaId) {
    // Writes the id into the shared integration config and saves it right away. A save that never
    // happens would make the next start register again.
    integrationConfig.get().setString(SECTION, null, REPLICA_ID, replicaId);
    integrationConfig.save(null);
  }

  public String[] getAllowGroup() {
    // Multiple values of the key give one array element each. With no value, JGit returns an empty
    // array, not null.
    return gerritConfig.getStringList(SECTION, null, ALLOW_GROUP);
  }
}
