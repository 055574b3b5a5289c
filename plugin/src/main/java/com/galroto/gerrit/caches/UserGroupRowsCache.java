/*
 * Turns a role's cached user group list into its array of rows, keeping the same three Response
 * outcomes: payload, exception, or neither.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class UserGroupRowsCache {
  private final Provider<UserGroupListCache> roleListCache;

  @Inject
  UserGroupRowsCache(Provider<UserGroupListCache> roleListCache) {
    this.roleListCache = roleListCache;
  }

  public Response<UserGroupSoapRow[]> get(String roleId) {
    // The list cache is taken from its provider on every call, not held directly.
    Response<UserGroupSoapList> roleList = roleListCache.get().get(roleId);
    if (roleList.payload().isPresent()) {
      Optional<UserGroupSoapRow[]> value =
          Optional.fromNullable(roleList.payload().get().getDataRows());
      return new Response<>(value);
    } else if (roleList.exception().isPresent()) {
      return new Response<>(roleList.exception().get());
    } else {
      // Neither payload nor exception upstream yields an empty response.
      return new Response<>(Optional.<UserGroupSoapRow[]>absent());
    }
  }
}
