/*
 * Resolves a username to a Gerrit AccountState through the account cache. On a cache miss it asks
 * the sync API's refresh-user URL to refresh the user, then looks the name up a second time. The
 * result is absent for a null or empty username, and also when the account is still unknown after
 * the refresh.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.galroto.gerrit.repository.browser.GerritRequestCreator;
import com.galroto.gerrit.repository.browser.SyncApiUrls;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Function;

@Singleton
public class GerritAccountProvider implements Function<String, Optional<AccountState>> {
    private final AccountCache accountCache;
    private final SyncApiUrls syncUrls;
    private final GerritRequestCreator.Factory requestFactory;

    @Inject
    GerritAccountProvider(AccountCache accountCache,
            SyncApiUrls syncUrls,
            GerritRequestCreator.Factory requestFactory) {
        this.accountCache = accountCache;
        this.syncUrls = syncUrls;
        this.requestFactory = requestFactory;
    }

    @Override
    public Optional<AccountState> apply(String username) {
        if (Strings.isNullOrEmpty(username)) {
            return Optional.absent();
        }
        AccountState userAccount = accountCache.getByUsername(username);
        if (userAccount != null) {
            return Optional.of(userAccount);
        }
        // Unknown user: ask the sync endpoint to refresh it, then look it up again
        callRefreshUserEndpoint(username);
        return Optional.fromNullable(accountCache.getByUsername(username));
    }

    private void callRefreshUserEndpoint(String username) {
        // The request runs before apply's second lookup. Its status code is read but ignored, so
        // apply decides success only by whether the second cache lookup finds the account.
        requestFactory.create(syncUrls.refreshUser(username)).get().code();
    }
}
