/*
 * Looks up an existing Gerrit account by user name in AccountCache and never creates one; a
 * missing cache entry and a state without an account both give absent.
 */
package com.galroto.gerrit.workers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The existing Gerrit account of a user name.
 */
@Singleton
public class AccountGetter {
  private final AccountCache accountCache;

  @Inject
  AccountGetter(AccountCache accountCache) {
    this.accountCache = accountCache;
  }

  public Optional<Account> get(String username) {
    AccountState state = accountCache.getByUsername(username);
    // Never returns null, so callers test isPresent.
    return state == null ? Optional.<Account>absent() : Optional.fromNullable(state.getAccount());
  }
}
