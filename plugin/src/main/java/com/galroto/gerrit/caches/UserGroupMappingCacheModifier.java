/*
 * Steps for rebuilding the user group mapping, called as prepareNewCache, refresh, then swap or
 * disposeNewCache.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;

public interface UserGroupMappingCacheModifier {

  public void prepareNewCache();

  public void refresh(Iterable<TeamForgeRoleData> roles);

  public void swap();

  public void disposeNewCache();
}
