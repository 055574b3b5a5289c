package com.galroto.gerrit;

import static com.google.common.truth.Truth.assertThat;

import com.google.gerrit.reviewdb.client.AccountGroup;

import org.junit.Test;

/**
 * The role and group names TeamForge lists for a user become UUIDs that the group backend
 * recognizes and takes apart again.
 */
public class AccountGroupUtilTest {

  @Test
  public void teamForgeRoleAndGroupNamesBecomeBackendUuids() {
    AccountGroup.UUID role = AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply("proj1001:role1002");
    assertThat(AccountGroupUtil.isProjectRole(role)).isTrue();
    assertThat(AccountGroupUtil.getTeamForgeRoleUUID(role).getProjectId()).isEqualTo("proj1001");
    assertThat(AccountGroupUtil.getTeamForgeRoleUUID(role).getRoleId()).isEqualTo("role1002");

    AccountGroup.UUID group = AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply("group1001");
    assertThat(AccountGroupUtil.isUserGroup(group)).isTrue();
    assertThat(AccountGroupUtil.isProjectRole(group)).isFalse();
    assertThat(AccountGroupUtil.getTeamForgeUserGroupUUID(group).getUserGroupId()).isEqualTo("group1001");

    assertThat(AccountGroupUtil.isRawSiteWideRole("site_wide:role1003")).isTrue();
    assertThat(AccountGroupUtil.extractRoleIdFromRaw("site_wide:role1003").get()).isEqualTo("role1003");
  }
}
