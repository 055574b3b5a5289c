/*
 * Turns a username into the CurrentUser for REST handling. A resolvable account becomes an
 * IdentifiedUser, while a null or empty name, "nobody" in any letter case, or a name the account
 * provider cannot resolve all fall back to an AnonymousUser.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.AccessPath;
import com.google.gerrit.server.AnonymousUser;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.function.Function;

@Singleton
public class GerritCurrentUserProvider implements Function<String, CurrentUser> {
    static final String NOBODY_USER = "nobody";

    private final GerritAccountProvider accountProvider;
    private final Provider<AnonymousUser> anonymousProvider;
    private final IdentifiedUser.GenericFactory identifiedUserFactory;

    @Inject
    GerritCurrentUserProvider(GerritAccountProvider accountProvider,
                              Provider<AnonymousUser> anonymousProvider,
                              IdentifiedUser.GenericFactory identifiedUserFactory) {
        this.accountProvider = accountProvider;
        this.anonymousProvider = anonymousProvider;
        this.identifiedUserFactory = identifiedUserFactory;
    }

    @Override
    public CurrentUser apply(String username) {
        CurrentUser currentUser = null;
        // Only the comparison is lowercased: "Nobody" and "NOBODY" skip the account lookup
        // entirely, and every other name is passed on unchanged, which can trigger the refresh
        // request on a cache miss.
        if (!Strings.isNullOrEmpty(username) && !NOBODY_USER.equals(username.toLowerCase())) {
            Optional<AccountState> account = accountProvider.apply(username);
            if (account.isPresent()) {
                currentUser = identifiedUserFactory.create(account.get().getAccount().getId());
            }
        }
        if (currentUser == null) {
            currentUser = anonymousProvider.get();
        }
        // This is set after the user is chosen, so anonymous fallbacks also carry REST_API as
        // their access path.
        currentUser.setAccessPath(AccessPath.REST_API);
        return currentUser;
    }
}
