/*
 * Builds the external id key for a TeamForge username, with Constants.TEAMFORGE_PREFIX as the
 * scheme and the username used as given, without any checks.
 */
package com.galroto.gerrit;

import com.google.gerrit.reviewdb.client.AccountExternalId;

/**
 * External ids of accounts that sign in through TeamForge: "teamforge:&lt;username&gt;".
 */
public final class AccountUserUtil {

    public static AccountExternalId.Key newExternalIdKey(String username) {
        return new AccountExternalId.Key(Constants.TEAMFORGE_PREFIX, username);
    }

    private AccountUserUtil() {
    }
}
