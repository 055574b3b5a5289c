/*
 * Implemented per TeamForge version; AbstractTeamForgeUserGroupsRolesProvider supplies the shared
 * inactive-user check.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.AccountGroup;

/**
 * The TeamForge roles and user groups of a user as Gerrit group UUIDs; absent when TeamForge
 * could not be asked.
 */
public interface UserGroupsRolesProvider {
    Optional<Iterable<AccountGroup.UUID>> get(String username);
}
