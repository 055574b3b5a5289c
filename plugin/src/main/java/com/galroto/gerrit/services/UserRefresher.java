/*
 * SyncService for one user name. Its run first drops the user's cached credentials and
 * memberships. It then chooses a path by whether AccountGetter finds a Gerrit account. If an
 * account exists, the user data cache is renewed and the account is updated through
 * AccountUpdater. If there is no account, the user data is renewed, and AccountCreator creates the
 * account only when that renewal yields data. A user with neither an account nor data is only
 * logged.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.caches.CredentialsCache;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.caches.UserMembershipsCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.workers.AccountCreator;
import com.galroto.gerrit.workers.AccountGetter;
import com.galroto.gerrit.workers.AccountUpdater;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes one user from TeamForge: drops the user's cached data, credentials and group
 * memberships, then updates the Gerrit account, or creates it for a user TeamForge knows.
 */
class UserRefresher extends SyncService {
  private static final Logger LOG = LoggerFactory.getLogger(UserRefresher.class);

  interface Factory extends SyncService.Factory<UserRefresher> {}

  private final UserDataCache userDataCache;
  private final CredentialsCache credentialsCache;
  private final UserMembershipsCache membershipsCache;
  private final AccountGetter accountGetter;
  private final AccountCreator accountCreator;
  private final AccountUpdater accountUpdater;
  private final String username;

  @Inject
  UserRefresher(UserDataCache userDataCache,
      CredentialsCache credentialsCache,
      UserMembershipsCache membershipsCache,
      AccountGetter accountGetter,
      AccountCreator accountCreator,
      AccountUpdater accountUpdater,
      @Assisted String username) {
    this.userDataCache = userDataCache;
    this.credentialsCache = credentialsCache;
    this.membershipsCache = membershipsCache;
    this.accountGetter = accountGetter;
    this.accountCreator = accountCreator;
    this.accountUpdater = accountUpdater;
    this.username = username;
  }

  @Override
  protected String serviceName() {
    return "RefreshUser " + username;
  }

  @Override
  protected void doRun() throws Exception {
    LOG.info("Refreshing user {}", username);
    // Both caches are dropped before the account is read, so later lookups reload them whichever
    // path is taken.
    credentialsCache.invalidate(username);
    membershipsCache.invalidate(username);
    // Absent means Gerrit has no account for this user name.
    Optional<Account> account = accountGetter.get(username);
    if (account.isPresent()) {
      // Renewed before the update runs; its result is not used on this path.
      userDataCache.renew(username);
      // A false result is logged as a warning and does not fail the run.
      if (!accountUpdater.update(account.get())) {
        LOG.warn("User {} could not be updated", username);
      }
    } else if (userDataCache.renew(username).isPresent()) {
      accountCreator.create(username);
    } else {
      // No account and no user data, so nothing is changed.
      LOG.info("User {} is not known to TeamForge", username);
    }
  }
}
