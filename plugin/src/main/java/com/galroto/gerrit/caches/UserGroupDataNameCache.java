/*
 * Caches TeamForge user group data by group id under the name user_group_data. The cache is
 * registered through GerritVisibleLoadingCacheHelper and filled by the nested Loader, which calls
 * UserSoap.getUserGroupData on each miss. The LoadingCache is injected by that name, so MODULE
 * must be installed. A single group can be dropped with invalidate, or all of them with
 * invalidateAll.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * TeamForge user group data (its full name) by user group id.
 */
@Singleton
public class UserGroupDataNameCache extends AbstractResponseCache<String, UserGroupSoapDO> {
  private static final String CACHE_NAME = "user_group_data";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<UserGroupSoapDO>>() {}, Loader.class);

  @Inject
  UserGroupDataNameCache(@Named(CACHE_NAME) LoadingCache<String, Response<UserGroupSoapDO>> cache) {
    super(UserGroupDataNameCache.class, cache);
  }

  public void invalidate(String groupId) {
    cache.invalidate(groupId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<String, Response<UserGroupSoapDO>> {
    private final UserSoap userSoap;

    @Inject
    Loader(UserSoap userSoap) {
      this.userSoap = userSoap;
    }

    @Override
    public Response<UserGroupSoapDO> load(String groupId) throws Exception {
      return userSoap.getUserGroupData(groupId);
    }
  }
}
