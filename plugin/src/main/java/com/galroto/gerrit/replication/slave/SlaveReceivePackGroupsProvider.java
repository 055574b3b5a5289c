/*
 * Turns the allowed group names from the slave config into group UUIDs. The names are resolved on
 * the first get() and the same set is returned afterwards, so later config changes are not picked
 * up by this singleton.
 */
package com.galroto.gerrit.replication.slave;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupBackends;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SlaveReceivePackGroupsProvider implements Provider<Set<AccountGroup.UUID>> {
  private static final Logger LOG =
      LoggerFactory.getLogger(SlaveReceivePackGroupsProvider.class);

  private final GroupBackend groupBackend;
  private final ReplicationSlaveConfig config;
  private Set<AccountGroup.UUID> groupIds;

  @Inject
  SlaveReceivePackGroupsProvider(final GroupBackend groups,
                                 final ReplicationSlaveConfig config) {
    this.groupBackend = groups;
    this.config = config;

  }

  /**
   * Synchronized so that concurrent first calls resolve the names only once.
   */
  synchronized public Set<AccountGroup.UUID> get() {
    if (groupIds == null) {
      groupIds = getGroupsFromConfig();
    }

    return groupIds;
  }


  private Set<AccountGroup.UUID> getGroupsFromConfig() {
    final String[] groupNames = config.getAllowGroup();
    final ImmutableSet.Builder<AccountGroup.UUID> builder = ImmutableSet.builder();
    // Names with no matching group are logged and skipped: for {"Admins", "Missing"} with only
    // Admins known, the set holds one UUID, and an empty name list gives an empty set.
    for (String n : groupNames) {
      final GroupReference g =
          GroupBackends.findBestSuggestion(groupBackend, n);
      if (g != null) {
        builder.add(g.getUUID());
      } else {
        LOG.warn("Group \"{}\" not in database, skipping.", n);
      }
    }
    return builder.build();
  }
}
