/*
 * Guice module installing the caches that the plugin shares, with optional parts and expiry times
 * read from the configuration helper.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

public class CommonCacheModule extends AbstractModule {
  private final ConfigurationModuleHelper configHelper;

  @Inject
  CommonCacheModule(ConfigurationModuleHelper configHelper) {
    this.configHelper = configHelper;
  }

  @Override
  protected void configure() {
    bind(SshKeyLoader.class).toProvider(SshKeyLoaderProvider.class);
    install(RoleDataCache.MODULE);
    install(RoleRowsCache.MODULE);
    install(UserGroupsCache.MODULE);
    install(SiteWideRolesCache.MODULE);
    install(TeamForgeProjectCache.MODULE);
    install(UserProjectsListCache.MODULE);
    install(UserGroupDataNameCache.MODULE);
    install(UserSiteWideRolesCache.MODULE);
    install(DefaultAccessRoleRowsCache.MODULE);
    install(DefaultAccessClustersListCache.MODULE);
    // ProjectAdminRolesCache is registered only when project hierarchy sync is enabled. Otherwise
    // this module does not install its cache module.
    if (configHelper.getSyncProjectHerarchy()) {
      install(ProjectAdminRolesCache.MODULE);
    }
    // Credentials, user memberships and user data all expire after the same configured credential
    // timeout, in seconds.
    install(CredentialsCache.module(configHelper.getCredentialCacheTimeOut()));
    install(UserMembershipsCache.module(configHelper.getCredentialCacheTimeOut()));
    install(UserDataCache.module(configHelper.getCredentialCacheTimeOut()));
    install(TeamForgeScmAdapterParametersCache.module(
        configHelper.getTeamForgeScmAdapterParametersCacheTimeout()));
  }
}
