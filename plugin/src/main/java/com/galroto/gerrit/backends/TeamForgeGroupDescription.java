/*
 * Looks up a user group's data through UserGroupDataNameCache, then asks
 * GroupReferenceDataProvider for the display name. When no data comes back, it logs the failure
 * and returns null.
 */
package com.galroto.gerrit.backends;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.gerrit.caches.UserGroupDataNameCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.gerrit.common.Nullable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a TeamForge user group id to the name its Gerrit group shows.
 */
@Singleton
public class TeamForgeGroupDescription {
  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeGroupDescription.class);

  private final UserGroupDataNameCache groupDataCache;
  private final GroupReferenceDataProvider referenceDataProvider;

  @Inject
  TeamForgeGroupDescription(UserGroupDataNameCache groupDataCache,
                            GroupReferenceDataProvider referenceDataProvider) {
    this.groupDataCache = groupDataCache;
    this.referenceDataProvider = referenceDataProvider;
  }

  /**
   * Returns null when TeamForge does not give the group's data.
   */
  @Nullable
  public String get(String userGroupId) {
    Response<UserGroupSoapDO> groupData = groupDataCache.get(userGroupId);
    // An empty payload covers any failed lookup; Response.logError reports it with the group id.
    // No exception reaches the caller.
    if (!groupData.payload().isPresent()) {
      Response.logError(LOG, groupData, "Cannot resolve name of user group {}", userGroupId);
      return null;
    }
    // The name is derived from the group's data object, not from the id passed in.
    return referenceDataProvider.getName(groupData.payload().get());
  }
}
