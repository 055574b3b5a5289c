/*
 * Adapts a TeamForge destination configuration into the replication plugin's Destination by
 * passing it, with injected Gerrit services, straight to the superclass constructor. Instances are
 * made through the assisted Factory, so callers supply only the configuration and Guice fills in
 * the rest.
 */
package com.galroto.gerrit.replication;

import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.server.PluginUser;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupIncludeCache;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.assistedinject.Assisted;
import com.googlesource.gerrit.plugins.replication.Destination;
import com.googlesource.gerrit.plugins.replication.RemoteSiteUser;
import com.googlesource.gerrit.plugins.replication.ReplicationStateListener;

/**
 * Replication destination built from a TeamForge destination configuration.
 */
public class TeamForgeDestination extends Destination {
  @Inject
  protected TeamForgeDestination(Injector injector,
      PluginUser pluginUser, GroupBackend groupBackend,
      DynamicItem<EventDispatcher> eventDispatcher,
      GroupIncludeCache groupIncludeCache,
      GitRepositoryManager gitRepositoryManager,
      RemoteSiteUser.Factory replicationUserFactory,
      ReplicationStateListener replicationStateListener,
      @Assisted TeamForgeDestinationConfiguration dstConfig) {
    // No state is kept in this class; everything the destination knows comes from dstConfig and
    // the injected services handed to the superclass.
    super(injector, dstConfig, replicationUserFactory, pluginUser,
        gitRepositoryManager, groupBackend, replicationStateListener,
        groupIncludeCache, eventDispatcher);
  }

  /**
   * Assisted-injection factory; TeamForgeDestinationCache.Loader calls it once each time it loads
   * a replica whose configuration is present.
   */
  public interface Factory {
    TeamForgeDestination create(TeamForgeDestinationConfiguration dstConfig);
  }
}
