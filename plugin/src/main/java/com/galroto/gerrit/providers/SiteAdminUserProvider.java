/*
 * Looks up the integration user by username in the account cache on every get() and wraps the
 * account in an IdentifiedUser. Nothing is kept between calls.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * The Gerrit account of the TeamForge integration user, which IntegrationUserEnsurer creates and
 * makes an administrator. Changes the plugin makes are made as this user.
 */
@Singleton
public class SiteAdminUserProvider implements Provider<IdentifiedUser> {

    private final AccountCache accountCache;
    private final IdentifiedUser.GenericFactory userFactory;
    /**
     * Username injected from configuration; it is the only key used for the lookup.
     */
    private final String integrationUser;

    @Inject
    SiteAdminUserProvider(AccountCache accountCache,
                          IdentifiedUser.GenericFactory userFactory,
                          @TeamForgeIntegrationUser String integrationUser) {
        this.accountCache = accountCache;
        this.userFactory = userFactory;
        this.integrationUser = integrationUser;
    }

    @Override
    public IdentifiedUser get() {
        AccountState account = accountCache.getByUsername(integrationUser);
        // The account must already exist. A call made before it is created fails with
        // IllegalStateException instead of returning null.
        if (account == null) {
            throw new IllegalStateException(String.format(
                    "TeamForge integration user %s has no Gerrit account", integrationUser));
        }
        // Only the account id is passed on, so each call builds a new IdentifiedUser.
        return userFactory.create(account.getAccount().getId());
    }
}
