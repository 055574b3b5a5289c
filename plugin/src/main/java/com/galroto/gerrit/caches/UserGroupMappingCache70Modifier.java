/*
 * Every step of the modifier cycle is a no-op; the provider returns this class for all versions
 * except 6.2, so no mapping is built or swapped there.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.google.inject.Singleton;

@Singleton
public class UserGroupMappingCache70Modifier implements UserGroupMappingCacheModifier {

  @Override
  public void prepareNewCache() {
    // no-op
  }

  @Override
  public void refresh(Iterable<TeamForgeRoleData> roles) {
    // no-op
  }

  @Override
  public void swap() {
    // no-op
  }

  @Override
  public void disposeNewCache() {
    // no-op
  }

}
