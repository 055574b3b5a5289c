/*
 * Request-scoped cache of role group lists from RbacSoap.getRoleGroupList, so repeated lookups for
 * a key within one request share one service call. Each scoped instance builds its own Guava cache
 * with no size limit or expiry, including for error responses.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

@RequestScoped
public class UserGroupListCache extends
    AbstractResponseCache<String, UserGroupSoapList> {
  @Inject
  UserGroupListCache(final RbacSoap rbacSoap) {
    super(UserGroupListCache.class,
            CacheBuilder.newBuilder().build(
                new CacheLoader<String, Response<UserGroupSoapList>>() {
                  @Override
                  public Response<UserGroupSoapList> load(String key)
                      throws Exception {
                    return rbacSoap.getRoleGroupList(key);
                  }
                }
            )
        );
  }
}
