/*
 * Loading cache, keyed by project id, of the role clusters that TeamForge's RBAC service lists for
 * default access permissions. MODULE declares the named cache with its Loader, and the constructor
 * receives that same cache through @Named(CACHE_NAME). Lookups go through the inherited get;
 * invalidate and invalidateAll drop entries.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * Caches the default access permission clusters (role and user class) of a project by project id.
 */
@Singleton
public class DefaultAccessClustersListCache extends AbstractResponseCache<String, RoleCluster2SoapList> {
  private static final String CACHE_NAME = "default_access_clusters";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<RoleCluster2SoapList>>() {}, Loader.class);

  @Inject
  DefaultAccessClustersListCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<RoleCluster2SoapList>> cache) {
    super(DefaultAccessClustersListCache.class, cache);
  }

  public void invalidate(String projectId) {
    // Removes only this project's entry, so the next get for it calls the RBAC service again.
    cache.invalidate(projectId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<String, Response<RoleCluster2SoapList>> {
    private final RbacSoap rbac;

    @Inject
    Loader(RbacSoap rbac) {
      this.rbac = rbac;
    }

    @Override
    public Response<RoleCluster2SoapList> load(String projectId) throws Exception {
      // The Response from RbacSoap is returned unchanged, error or not. Only a thrown exception
      // shows up as a failed load in AbstractResponseCache.get.
      return rbac.listClusterForDefaultAccessPermissions(projectId);
    }
  }
}
