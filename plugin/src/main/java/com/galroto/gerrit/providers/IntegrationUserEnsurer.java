/*
 * Makes sure the configured integration user has a local Gerrit account, then passes that account
 * to the server-admin capability ensurer. It first looks the name up in the account cache; if the
 * name is missing, it fetches the user's record through the TeamForge SOAP client and checks that
 * it has an email. It then turns the record into UserData keyed by a "teamforge:<name>" external
 * id and sends an AuthRequest to AccountManager, which creates the account, and reads the cache
 * again. Any creation failure escapes run() as a RuntimeException.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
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
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.ExternalId;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UserData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that Gerrit has a local account for the designated TeamForge
 * "integration user" and that that account has administrate server capability.
 * Fetches user data from TeamForge to be used for local account creation.
 *
 * If configured user name refers to an existing local account, this account is
 * used without further validation.
 */
@Singleton
public class IntegrationUserEnsurer implements Runnable {
    private static Logger LOG = LoggerFactory.getLogger(IntegrationUserEnsurer.class);
    /**
     * Injected name of the integration user; it is the key for both the local account cache lookup
     * and the TeamForge user lookup.
     */
    private final String integrationUser;
    private final AccountCache accountCache;
    private final AccountManager accountManager;
    private final UserSoap userSoap;
    private final AdministrateServerCapabilityEnsurer serverAdminEnsurer;

    /**
     * Only the primary email is checked: a record whose email is null or "" is rejected, and all
     * other fields may be empty.
     */
    public static boolean hasValidDataForAccountCreation(
            UserSoapDO userData) {
        return !Strings.isNullOrEmpty(userData.getEmail());
    }

    /**
     * The UUID is the domain, a colon, then the user name; for example, user "build1" in domain
     * "teamforge" gets "teamforge:build1".
     */
    public static AuthUser createDomainUser(String username, String domain) {
        return new AuthUser(AuthUser.UUID.create(domain + ":" + username), username);
    }

    /**
     * Copies the TeamForge record into Gerrit's UserData, using the AuthUser's UUID string as the
     * external id so toAuthRequest can parse it back into a key.
     */
    public static UserData translateToUserData(
            AuthUser user,
            UserSoapDO data) {
        final UserData.Builder builder = new UserData.Builder(data.getUsername());
        builder.setDisplayName(data.getFullName());
        builder.setEmailAddress(data.getEmail());
        builder.setExternalId(user.getUUID().uuid());
        // Putting the three alternates into a set collapses duplicates, and removing the primary
        // email keeps it out of the alternates; for example, primary a@x with alternates a@x, b@x,
        // b@x leaves only b@x.
        HashSet<String> alternateEmails = Sets.newHashSet(
                new String[] {data.getAlternateEmail1(),
                              data.getAlternateEmail2(),
                              data.getAlternateEmail3()});
        alternateEmails.remove(data.getEmail());
        builder.setAlternateEmails(alternateEmails);
        return builder.build();
    }

    @Inject
    IntegrationUserEnsurer(
            AccountCache accountCache,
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
        // When the account already exists, TeamForge is never contacted and the creation block is
        // skipped.
        AccountState account = accountCache.getByUsername(integrationUser);
        if (account == null) {
            LOG.info("Creating account for TeamForge integration user: {}",
                     integrationUser);
            try {
                // Order matters: the record is fetched and validated before the external id and
                // UserData are built, so an invalid user stops before AccountManager is called.
                final UserSoapDO userSoapDO = getUserDataFromTeamForge(
                        integrationUser);
                final AuthUser user
                        = createDomainUser(integrationUser, "teamforge");
                final UserData userData = translateToUserData(user, userSoapDO);
                accountManager.authenticate(toAuthRequest(userData));
            } catch (AuthException | AccountException | IOException e) {
                // run() cannot throw checked exceptions, so lookup, validation and account errors
                // are wrapped unchecked and stop the task.
                throw new RuntimeException(
                        "Cannot crate integration user account", e);
            }
            //Can we be sure that getByUsername will return synchronously?
            account = accountCache.getByUsername(integrationUser);
        }

        // Runs for both a pre-existing and a freshly created account, so the capability check
        // happens on every run.
        serverAdminEnsurer.ensure(account);
    }

    /** Gerrit's account manager makes the account on the first authentication of an external id. */
    private static AuthRequest toAuthRequest(UserData userData) {
        // Parses the "domain:name" UUID built by createDomainUser back into an external id key.
        AuthRequest request = new AuthRequest(ExternalId.Key.parse(userData.getExternalId()));
        request.setUserName(userData.getUsername());
        request.setDisplayName(userData.getDisplayName());
        request.setEmailAddress(userData.getEmailAddress());
        // No credentials are checked, so AccountManager accepts the request using only the
        // external id and profile fields.
        request.setSkipAuthentication(true);
        return request;
    }

    private UserSoapDO getUserDataFromTeamForge(String username)
            throws AuthException {
        // A null or empty configured name is rejected before any SOAP call is made.
        if (Strings.isNullOrEmpty(username)) {
            throw new MissingCredentialsException(
                    "Empty integration user name was provided");
        }
        Response<UserSoapDO> soapUserData = userSoap.getUserData(username);
        // Only a missing payload together with a reported exception takes this path; a missing
        // payload without an exception reaches the validation below and becomes
        // UserNotAllowedException instead.
        if (!soapUserData.payload().isPresent()
                && soapUserData.exception().isPresent()) {
            String msg = String.format(
                    //TODO: Should we redirect configuration to localized messages?
                    "Cannot find data for integration user %s in TeamForge.",
                    username);
            throw new AuthException(msg, soapUserData.exception().get().get());
        }

        if (!validateUserData(soapUserData.payload())) {
            throw new UserNotAllowedException(
                    String.format("Integration user %s has no data or no email"
                                          + " address in TF", username));
        }
        return soapUserData.payload().get();
    }

    /**
     * Returns false for an absent record or a record without an email, so both cases share one
     * error message.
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
