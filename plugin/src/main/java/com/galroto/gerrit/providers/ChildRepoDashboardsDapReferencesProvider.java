/*
 * Builds the group references used for default access permissions on a child repository's
 * dashboards. When the feature is on, they are the three fixed groups from
 * DefaultAccessPermissionsGroupReferenceDataProvider followed by the direct project member group
 * of the given TeamForge project; when it is off, there are none.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.converters.DefaultAccessPermissionsGroupReferenceDataProvider;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

@Singleton
public class ChildRepoDashboardsDapReferencesProvider {
  /**
   * Resolved once when the class loads and shared by all calls and instances.
   */
  private static final List<GroupReference> COMMON_REFERENCES =
      ImmutableList.of(
          DefaultAccessPermissionsGroupReferenceDataProvider.ANONYMOUS_GROUP.get(),
          DefaultAccessPermissionsGroupReferenceDataProvider.REGISTERED_GROUP.get(),
          DefaultAccessPermissionsGroupReferenceDataProvider.NON_RESTRICTED_GROUP.get());
  private final boolean supportDefaultAccessPermissions;
  private final GroupReferenceDataProvider accountGroupProvider;

  @Inject
  ChildRepoDashboardsDapReferencesProvider(
      @TeamForgeSupportDefaultAccessPermission boolean supportDefaultAccessPermissions,
      GroupReferenceDataProvider accountGroupProvider) {
    this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
    this.accountGroupProvider = accountGroupProvider;
  }

  public Iterable<GroupReference> getDapGroupReferences(String tfProjectId) {
    // The flag is injected once, so the answer for a given project stays the same for the life of
    // the singleton.
    if (!supportDefaultAccessPermissions) {
      return Collections.emptyList();
    }

    GroupReference directProjectMember =
        accountGroupProvider.getDirectProjectMemberReference(tfProjectId);
    // Yields four references, the common three first; whatever getDirectProjectMemberReference
    // returns, null included, becomes the fourth element.
    return Iterables.concat(COMMON_REFERENCES, Lists.newArrayList(directProjectMember));
  }
}
