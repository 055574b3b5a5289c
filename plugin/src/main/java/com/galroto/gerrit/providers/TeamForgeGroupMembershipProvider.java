/*
 * Contract for the version-specific implementations that TeamForgeGroupMembershipProviderProvider
 * lists.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.AccountGroup;

import java.util.Set;

/**
 * Every TeamForge group a user belongs to, as Gerrit group UUIDs.
 */
public interface TeamForgeGroupMembershipProvider {
    Set<AccountGroup.UUID> get(String username);
}
