/*
 * Caches the site-wide roles of each TeamForge user under the name user_site_wide_roles,
 * registered through GerritVisibleLoadingCacheHelper. On a miss the nested Loader calls
 * RbacSoap.getUserSiteWideRoleList with the user name. The LoadingCache is injected by that name,
 * so MODULE must be installed. Entries can only be dropped all at once through invalidateAll.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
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
 * The site-wide roles a TeamForge user holds, by user name.
 */
@Singleton
public class UserSiteWideRolesCache extends AbstractResponseCache<String, RoleSoapList> {
  private static final String CACHE_NAME = "user_site_wide_roles";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<RoleSoapList>>() {}, Loader.class);

  @Inject
  UserSiteWideRolesCache(@Named(CACHE_NAME) LoadingCache<String, Response<RoleSoapList>> cache) {
    super(UserSiteWideRolesCache.class, cache);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<String, Response<RoleSoapList>> {
    private final RbacSoap rbac;

    @Inject
    Loader(RbacSoap rbac) {
      this.rbac = rbac;
    }

    @Override
    public Response<RoleSoapList> load(String username) throws Exception {
      // Keyed by user name, not user id; each miss costs one TeamForge call.
      return rbac.getUserSiteWideRoleList(username);
    }
  }
}
