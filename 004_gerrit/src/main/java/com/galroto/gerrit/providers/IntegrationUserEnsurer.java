/*
 * Makes sure the integration user named by configuration has a Gerrit account, then passes that
 * account to the server admin capability ensurer. run calls ensure, which looks the user up in the
 * account cache. When the user is absent, it fetches the user from TeamForge through UserSoap,
 * builds an external id in the teamforge domain, converts the TeamForge data to UserData and
 * creates the account. The static helpers are public and can be used on their own.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.common.auth.MissingCredentialsException;
import com.google.gerrit.common.auth.UserNotAllowedException;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UserData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class IntegrationUserEnsurer implements Runnable {
    private static Logger LOG =
        LoggerFactory.getLogger(IntegrationUserEnsurer.class);

    private final String integrationUser;
    private final AccountCache accountCache;
    private final AccountManager accountManager;
    private final UserSoap userSoap;
    private final AdministrateServerCapabilityEnsurer serverAdminEnsurer;

    /**
     * Only an email is required; a user without one cannot get an account here.
     */
    public static boolean hasValidDataForAccountCreation(UserSoapDO userData) {
      return !Strings.isNullOrEmpty(userData.getEmail());
    }

    public static AuthUser createDomainUser(String username, String domain) {
        return new AuthUser(AuthUser.UUID.create(domain, username), username);
    }

    public static UserData translateToUserData(AuthUser user, UserSoapDO data) {
        UserData.Builder builder = new UserData.Builder(data.getUsername());
        builder.setDisplayName(data.getFullName());
        builder.setEmailAddress(data.getEmail());
        builder.setExternalId(user.getUUID().uuid());
        // The primary email is removed from the alternates so that it is not listed twice.
        // Example: primary a@x with alternates a@x, b@x, b@x gives the alternates {b@x}.
        HashSet<String> alternateEmails = Sets.newHashSet(data.getAlternateEmail1(),
                data.getAlternateEmail2(), data.getAlternateEmail3());
        alternateEmails.remove(data.getEmail());
        builder.setAlternateEmails(alternateEmails);
        return builder.build();
    }

    @Inject
    IntegrationUserEnsurer(AccountCache accountCache,
                           AccountManager accountManager,
                           UserSoap userSoap,
                           AdministrateServerCapabilityEnsurer serverAdminEnsurer,
                           @TeamForgeIntegrationUser String integrationUser) {
        this.accountCache = accountCache;
        this.accountManager = accountManager;
        this.userSoap = userSoap;
        this.integrationUser = integrationUser;
        this.serverAdminEnsurer = serverAdminEnsurer;
    }

    @Override
    public void run() {
        ensure();
    }

    private void ensure() {
        AccountState account = accountCache.getByUsername(integrationUser);
        if (account == null) {
            LOG.info("Creating account for TeamForge integration user: {}",
                    integrationUser);
            try {
                UserSoapDO userSoapDO = getUserDataFromTeamForge(integrationUser);
                AuthUser user = createDomainUser(integrationUser, "teamforge");
                UserData userData = translateToUserData(user, userSoapDO);
                // Any auth, account or IO failure is rethrown unchecked, which ends run with the
                // cause attached.
                accountManager.create(user, userData);
            } catch (AuthException | AccountException | IOException e) {
                throw new RuntimeException("Cannot crate integration user account", e);
            }
            // Re-read from the cache so that the newly created account is what reaches the
            // capability ensurer.
            account = accountCache.getByUsername(integrationUser);
        }
        serverAdminEnsurer.ensure(account);
    }

    private UserSoapDO getUserDataFromTeamForge(String username) throws AuthException {
        // Checked before any remote call; a missing name is reported as missing credentials.
        if (Strings.isNullOrEmpty(username)) {
            throw new MissingCredentialsException("Empty integration user name was provided");
        }
        Response<UserSoapDO> soapUserData = userSoap.getUserData(username);
        // Only a lookup with no payload and a recorded exception ends here, with the wrapped
        // exception unwrapped as the cause. An empty payload with no exception falls through to
        // validation.
        if (!soapUserData.payload().isPresent() && soapUserData.exception().isPresent()) {
            String msg = String.format("Cannot find data for integration user %s in TeamForge.", username);
            throw new AuthException(msg, ((ExceptionWrapper) soapUserData.exception().get()).get());
        }

        // Rejects a missing payload or one without an email, so the get below never sees an absent
        // value.
        if (!validateUserData(soapUserData.payload())) {
            throw new UserNotAllowedException(
                String.format("Integration user %s has no data or no email address in TF", username));
        }

        return soapUserData.payload().get();
    }

    /**
     * Returns true only when the data is present and has an email.
     */
    private boolean validateUserData(Optional<UserSoapDO> userData) {
        if (!userData.isPresent()) {
            return false;
        }

        if (!hasValidDataForAccountCreation(userData.get())) {
            return false;
        }

        return true;
    }
}
