/*
 * Resolves a username to a Gerrit account for the one team bound at creation. An existing account
 * is returned directly; otherwise the user is looked up in the team's cached member data and an
 * account is created. A cache error, an unknown member or a failed creation all yield absent
 * rather than an exception.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.caches.TeamUsersDataCache;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.workers.AccountCreator;
import com.galroto.gerrit.workers.AccountGetter;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUsernameToAccountConverter implements Function<String, Optional<Account>> {

  private static final Logger LOG = LoggerFactory.getLogger(TeamUsernameToAccountConverter.class);
  private final AccountGetter accountGetter;
  private final AccountCreator accountCreator;
  private final TeamUsersDataCache teamUserDatasCache;
  private final UserDataCache userDataCache;
  private final String teamId;

  @Inject
  TeamUsernameToAccountConverter(AccountGetter accountGetter, AccountCreator accountCreator, TeamUsersDataCache teamUserDatasCache, UserDataCache userDataCache, @Assisted String teamId) {
    this.accountGetter = accountGetter;
    this.accountCreator = accountCreator;
    this.teamUserDatasCache = teamUserDatasCache;
    this.userDataCache = userDataCache;
    this.teamId = teamId;
  }

  @Override
  public Optional<Account> apply(String username) {
    Optional<Account> account = accountGetter.get(username);
    if (account.isPresent()) {
      return account;
    }
    // Reached only when no account exists yet; members are fetched using the team id passed to the
    // factory.
    Response<Map<String, UserSoapDO>> userDatas = teamUserDatasCache.get(teamId);
    if (userDatas.isPayloadAbsentOrHasError()) {
      return Optional.absent();
    }

    UserSoapDO userData = userDatas.payload().get().get(username);

    if (userData == null) {
      return Optional.absent();
    }

    // The user's data is cached before creation is tried, so it stays in userDataCache even if
    // creation then fails.
    userDataCache.put(username, userData);
    try {
      // A null result from the creator also becomes absent.
      return Optional.fromNullable(accountCreator.create(username));
    } catch (OrmException e) {
      LOG.error("Account creation for username {} failed", username);
      return Optional.absent();
    }

  }


  /**
   * Assisted-inject factory: Guice supplies the other dependencies and the caller passes only the
   * team id.
   */
  public interface Factory {
    TeamUsernameToAccountConverter create(String teamId);
  }
}
