/*
 * Loading cache of default access roles, keyed by project id. MODULE declares the named cache with
 * its Loader, and the constructor receives it through @Named(CACHE_NAME). Each load delegates to
 * DefaultAccessRolesProvider. Lookups go through the inherited get; invalidate and invalidateAll
 * drop entries.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.providers.DefaultAccessRolesProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * Caches the default access permission roles of a project by project id. Loading also puts each
 * role's clusters into RoleClusterCache (DefaultAccessRolesProvider does that).
 */
@Singleton
public class DefaultAccessRoleRowsCache extends AbstractResponseCache<String, Iterable<TeamForgeRoleData>> {
  private static final String CACHE_NAME = "default_access_role_rows";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<Iterable<TeamForgeRoleData>>>() {}, Loader.class);

  @Inject
  DefaultAccessRoleRowsCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<Iterable<TeamForgeRoleData>>> cache) {
    super(DefaultAccessRoleRowsCache.class, cache);
  }

  public void invalidate(String projectId) {
    // Drops only this cache's entry. Clusters already placed in RoleClusterCache by an earlier
    // load are left there.
    cache.invalidate(projectId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<String, Response<Iterable<TeamForgeRoleData>>> {
    private final DefaultAccessRolesProvider provider;

    @Inject
    Loader(DefaultAccessRolesProvider provider) {
      this.provider = provider;
    }

    @Override
    public Response<Iterable<TeamForgeRoleData>> load(String projectId) throws Exception {
      // The provider's Response is returned unchanged. A thrown exception becomes a failed load,
      // handled in AbstractResponseCache.get.
      return provider.get(projectId);
    }
  }
}
