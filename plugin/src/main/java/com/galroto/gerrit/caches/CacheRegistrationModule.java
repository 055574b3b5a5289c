/*
 * Guice module that installs the shared cache module first, then the repository, team, account and
 * namespace cache modules. It binds CachedRepoDataProvider to RepoDataCache, so code that depends
 * on the interface receives that cache.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

public class CacheRegistrationModule extends AbstractModule {
  private final ConfigurationModuleHelper configHelper;

  @Inject
  CacheRegistrationModule(ConfigurationModuleHelper configHelper) {
    this.configHelper = configHelper;
  }

  @Override
  protected void configure() {
    install(new CommonCacheModule(configHelper));
    bind(CachedRepoDataProvider.class).to(RepoDataCache.class);
    install(RepoDataCache.MODULE);
    install(RepositoryDirectoryCache.MODULE);
    install(UserGroupMappingCache.MODULE);
    // Of the modules installed here, only the teams cache takes a configured timeout.
    install(TeamsCache.module(configHelper.getTeamCachesTimeOut()));
    install(TeamMembersCache.MODULE);
    install(TeamUsersDataCache.MODULE);
    install(TeamAccountsCache.MODULE);
    install(DataNamespacesCache.MODULE);
  }
}
