/*
 * Cache loader that looks up each key with PrivateApi.getUserRoleList and keeps only the
 * response's optional payload. Any error details in the response are dropped, and the role list is
 * cached as present or absent.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
class TeamForgeUserRoleLoader extends
    CacheLoader<String, Optional<List<String>>> {

  private final PrivateApi privateApi;

  @Inject
  TeamForgeUserRoleLoader(PrivateApi privateApi) {
    this.privateApi = privateApi;
  }

  @Override
  public Optional<List<String>> load(String key) throws Exception {
    return privateApi.getUserRoleList(key).payload();
  }
}
