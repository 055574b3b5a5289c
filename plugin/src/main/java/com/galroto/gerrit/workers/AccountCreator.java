/*
 * Creates a Gerrit account for a user name by running an authentication request through
 * AccountManager with authentication skipped, so the account is made as on a first login. The
 * plugin's external id key and the user name identify it, and a full name and e-mail from
 * UserDataCache are added when the cache has them. The new account is then read back from
 * AccountCache by the id that the authentication returned.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountUserUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.AuthResult;
import com.google.gerrit.server.account.ExternalId;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the Gerrit account of a TeamForge user, with the full name and e-mail held in
 * UserDataCache, the way a first login through the plugin would.
 */
@Singleton
public class AccountCreator {
  private static final Logger LOG = LoggerFactory.getLogger(AccountCreator.class);
  private final Provider<AccountManager> accountManager;
  private final AccountCache accountCache;
  private final UserDataCache userDataCache;

  @Inject
  AccountCreator(Provider<AccountManager> accountManager, AccountCache accountCache,
      UserDataCache userDataCache) {
    this.accountManager = accountManager;
    this.accountCache = accountCache;
    this.userDataCache = userDataCache;
  }

  /**
   * Account and I/O failures of the account manager are rethrown as OrmException naming the user,
   * so callers handle one exception type.
   */
  public Account create(String username) throws OrmException {
    // The account carries the plugin's external id (as AccountUpdater looks it up) and the user
    // name.
    AuthRequest who = new AuthRequest(
        ExternalId.Key.parse(AccountUserUtil.newExternalIdKey(username).get()));
    who.setUserName(username);
    // No password or credential is checked; the request only carries identity data.
    who.setSkipAuthentication(true);
    Optional<UserSoapDO> userData = userDataCache.get(username);
    // With no cached data the account is created without a display name or e-mail.
    if (userData.isPresent()) {
      who.setDisplayName(userData.get().getFullName());
      who.setEmailAddress(userData.get().getEmail());
    }
    try {
      AuthResult result = accountManager.get().authenticate(who);
      LOG.info("Created account {} for {}", result.getAccountId(), username);
      return accountCache.get(result.getAccountId()).getAccount();
    } catch (AccountException | IOException e) {
      throw new OrmException("Cannot create account " + username, e);
    }
  }
}
