/*
 * Maps a username to an IdentifiedUser through the account cache. It falls back to the user from
 * the injected provider when the name is null or empty, or when the cache has no entry for it.
 */
package com.galroto.gerrit.converters;

import com.google.common.base.Strings;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.function.Function;

public class UsernameToIdentifiedUserConverter implements Function<String, IdentifiedUser> {

  private final AccountCache accountCache;
  private final IdentifiedUser.GenericFactory identifiedUserFactory;
  private final Provider<IdentifiedUser> userProvider;

  @Inject
  UsernameToIdentifiedUserConverter(AccountCache accountCache, IdentifiedUser.GenericFactory identifiedUserFactory, Provider<IdentifiedUser> userProvider) {
    this.accountCache = accountCache;
    this.identifiedUserFactory = identifiedUserFactory;
    this.userProvider = userProvider;
  }

  @Override
  public IdentifiedUser apply(String username) {
    if (Strings.isNullOrEmpty(username)) {
      // With no username, the result is whatever user the provider yields in the current scope,
      // not an error.
      return userProvider.get();
    }
    AccountState accountState = accountCache.getByUsername(username);
    if (accountState == null) {
      return userProvider.get();
    }
    // A new IdentifiedUser is created from the cached account's id on each call.
    return identifiedUserFactory.create(accountState.getAccount().getId());
  }
}
