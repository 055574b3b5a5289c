/*
 * Identifies the group that holds the server administration capability. The group reference is
 * read from the All-Projects configuration on every call, and the id and name are then resolved by
 * UUID through GroupCache. Any missing link in that chain ends in a RuntimeException rather than a
 * null.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupCache;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class SiteAdminGroupProvider {
  private final GroupCache groupCache;
  private final ProjectCache projectCache;

  @Inject
  SiteAdminGroupProvider(GroupCache groupCache, ProjectCache projectCache) {
    this.groupCache = groupCache;
    this.projectCache = projectCache;
  }

  public AccountGroup.UUID getUUID() {
    return getSiteAdminGroupReference().getUUID();
  }

  public AccountGroup.Id getId() {
    return getFromCache().getId();
  }

  public String getName() {
    return getFromCache().getName();
  }

  /**
   * Walks GLOBAL_CAPABILITIES, then administrateServer, then its rules. Only the first rule's
   * group counts, so when several groups are assigned the others are ignored.
   */
  private GroupReference getSiteAdminGroupReference() {
    AccessSection capabilitiesSection = projectCache.getAllProjects().getConfig()
        .getAccessSection("GLOBAL_CAPABILITIES");
    if (capabilitiesSection == null) {
      throw new RuntimeException(String.format(
          "Capabilities section was not found in configuration of %s.",
          projectCache.getAllProjects().getProject().getName()));
    }

    Permission admin = capabilitiesSection.getPermission("administrateServer");
    if (admin == null) {
      throw new RuntimeException(String.format(
          "Administrate server capability not found in configuration. "
              + "Cannot continue without Gerrit administrator."));
    }
    List<PermissionRule> adminRules = admin.getRules();
    if (adminRules == null || adminRules.isEmpty()) {
      throw new RuntimeException(String.format(
          "No group was assigned to Adminstrate server capability. "
              + "Cannot continue without Gerrit administrator."));
    }
    return adminRules.get(0).getGroup();
  }

  /**
   * The UUID is resolved afresh each time, so getId and getName each read the configuration and
   * the cache separately.
   */
  private AccountGroup getFromCache() {
    AccountGroup.UUID uuid = getUUID();
    AccountGroup accountGroup = groupCache.get(uuid);
    // A null from the cache means the configuration names a group that GroupCache cannot find, and
    // this is raised as an error instead of being returned.
    if (accountGroup == null) {
      throw new RuntimeException(String.format("Administrators group with UUID: %s, "
          + "was not found in the database.%n"
          + "There is probably a mismatch between content of groups.cfg "
          + "file in refs/meta/config of All-Projects and database.",
          uuid));
    }
    return accountGroup;
  }
}
