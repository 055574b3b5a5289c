/*
 * Holds TeamForge role data by role id in a cache named role_data, registered through
 * GerritVisibleLoadingCacheHelper. On a miss the nested Loader fetches the entry with
 * RbacSoap.getRoleData. The LoadingCache is injected by that name, so MODULE must be installed for
 * the constructor to be satisfied. RoleRowsCache's loader reads through it for every role of a
 * project.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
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
 * Caches the TeamForge role data (title, creating project, role type) by role id.
 */
@Singleton
public class RoleDataCache extends AbstractResponseCache<String, RoleSoapDO> {
  private static final String CACHE_NAME = "role_data";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<RoleSoapDO>>() {}, Loader.class);

  @Inject
  RoleDataCache(@Named(CACHE_NAME) LoadingCache<String, Response<RoleSoapDO>> cache) {
    super(RoleDataCache.class, cache);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  /**
   * Built by injection as the loader of MODULE's cache; each miss costs one TeamForge call.
   */
  static class Loader extends CacheLoader<String, Response<RoleSoapDO>> {
    private final RbacSoap rbac;

    @Inject
    Loader(RbacSoap rbac) {
      this.rbac = rbac;
    }

    @Override
    public Response<RoleSoapDO> load(String roleId) throws Exception {
      return rbac.getRoleData(roleId);
    }
  }
}
