package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountUserUtil;
import com.galroto.gerrit.caches.CredentialsCache;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountExternalId;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountByEmailCache;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.ExternalId;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.ResultSet;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates user's properties. Such as email address and full name.
 * <p>
 * When user updates contact information(new email, name, etc), this
 * class updates corresponding properties in Gerrit.
 *
 */
@Singleton
public class AccountUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(AccountUpdater.class);

    private final UserSoap userSoap;
    private final AccountCache accountCache;
    private final Provider<ReviewDb> dbProvider;
    private final AccountByEmailCache byEmailCache;
    private final CredentialsCache credentialsCache;
    private final Provider<AccountManager> accountManagerProvider;

    @Inject
    AccountUpdater(UserSoap userSoap, AccountCache accountCache,
                   Provider<ReviewDb> dbProvider, AccountByEmailCache byEmailCache,
                   CredentialsCache credentialsCache,
                   Provider<AccountManager> accountManagerProvider) {
        this.userSoap = userSoap;
        this.dbProvider = dbProvider;
        this.accountCache = accountCache;
        this.credentialsCache = credentialsCache;
        this.accountManagerProvider = accountManagerProvider;
        this.byEmailCache = byEmailCache;
    }

    /**
     * Update user's email and full name.
     *
     * @param account - User for update.
     * @return false - if error occurs during updating.
     */
    public boolean update(Account account) {
        // The credentials entry is invalidated before the lookup, so it is dropped even when the
        // lookup fails and the method returns false.
        String username = account.getUserName();
        credentialsCache.invalidate(username);
        Response<UserSoapDO> userDataResp = userSoap.getUserData(username);
        if (!userDataResp.payload().isPresent()) {
            LOG.error("Cannot get data for user {} from TeamForge.", account);
            return false;
        }

        UserSoapDO userData = userDataResp.payload().get();

        // The full name is always overwritten, even with an empty value. The preferred email is
        // kept unless TeamForge supplies a non-empty one.
        account.setFullName(userData.getFullName());
        if (!Strings.isNullOrEmpty(userData.getEmail())) {
            account.setPreferredEmail(userData.getEmail());
        }
        // The account row is written before the external ids are touched. A later failure returns
        // false but does not undo this write.
        try {
            dbProvider.get().accounts()
                    .update(Arrays.asList(account));
        } catch (OrmException e) {
            String msg = String.format("Error occurred while updating user: %s",
                    account);
            LOG.error(msg, e);
            return false;
        }

        // The result of the whole update depends on the external id step as well.
        return updateAccountExternalId(account, userData);
    }

    /**
     * Updates primary email address for external id.
     *
     * @param account  - User is used to update login and email address.
     * @param userData - UserSoapDO which contains new user's email address and login.
     * @return false - if operation failed and true if otherwise.
     */
    private boolean updateAccountExternalId(Account account, UserSoapDO userData) {
        // It stays true when no external id exists for the key, so a missing id counts as success
        // with nothing changed.
        boolean result = true;
        AccountExternalId id = null;
        ReviewDb db = dbProvider.get();
        AccountExternalId.Key key = AccountUserUtil.newExternalIdKey(account.getUserName());
        try {
            id = db.accountExternalIds().get(key);
        } catch (OrmException e) {
            String msg = String
                    .format("Error occurred while getting identity: %s",
                            key.get());
            LOG.error(msg, e);
            return false;
        }

        // It should not be null. Just in case.
        if (id != null) {
            String oldEmail = id.getEmailAddress();
            // The comparison ignores case, so an address that differs only in letter case is not
            // rewritten. Without a TeamForge address the stored one is kept.
            if (!Strings.isNullOrEmpty(userData.getEmail()) && !userData.getEmail()
                    .equalsIgnoreCase(id.getEmailAddress())) {
                id.setEmailAddress(userData.getEmail());
                try {
                    db.accountExternalIds().update(Collections.singleton(id));
                } catch (OrmException e) {
                    String msg = String.format(
                            "Error occurred while updating identity: %s",
                            key.get());
                    LOG.error(msg, e);
                    return false;
                }

                // Both the old and the new address are evicted only after a successful write, so
                // lookups by either address reload from the database.
                byEmailCache.evict(oldEmail);
                byEmailCache.evict(userData.getEmail());
            }

            // Alternative emails are processed even when the primary email did not change. Their
            // result becomes the method's result.
            result = propagateAlternativeEmails(account, userData, id, db);

            // The cache evictions run even if propagating the alternative emails failed. An
            // eviction error is only logged.
            try {
                accountCache.evict(id.getAccountId());
            } catch (IOException e) {
                LOG.error("Exception occured while " +
                        "evicting user {} from account cache. " +
                        "Will continue account update process", account.getUserName(), e);
            }
            accountCache.evictByUsername(account.getUserName());
        }
        return result;
    }


    /**
     * Removes user's existing email external ids and adds the
     * alternative email addresses to gerrit.
     *
     * @param account - User where new email addresses will be added.
     * @param data    - TeamForge user's data which contains updated information.
     * @param id      - User's external id(username, email address,..).
     * @param db      - Gerrit's db connection.
     *
     * @return true - Operation completed successfully.
     *         false - otherwise.
     */
    private boolean propagateAlternativeEmails(Account account, UserSoapDO data, AccountExternalId id, ReviewDb db) {
        // Every existing mailto: id is unlinked before any alternative is linked. If linking fails
        // partway, the account keeps fewer email ids than it had before.
        AccountManager accountManager = accountManagerProvider.get();
        removeOldEmails(account, id, db, accountManager);

        Set<String> altEmails = getUserEmails(data);
        for (String altEmail : altEmails) {
            // Unset alternative emails come through as null or empty and are skipped.
            if (Strings.isNullOrEmpty(altEmail)) {
                continue;
            }
            AuthRequest who = new AuthRequest(ExternalId.Key.create(ExternalId.SCHEME_MAILTO, altEmail));
            who.setEmailAddress(altEmail);
            try {
                accountManager.link(account.getId(), who);
            } catch (AccountException | OrmException | IOException | ConfigInvalidException e) {
                logError(account, altEmail, e);
                // The method stops at the first link failure, so the remaining alternatives are
                // not linked.
                return false;
            }
        }

        return true;
    }

    /**
     * It gets user's list of external ids and removes all email
     * external ids. Errors that might occur during
     * getting or removing are logged without breaking the flow.
     *
     * @param account User, which email addresses are removed.
     * @param id External id.
     * @param db Connection to gerrit's db.
     * @param accountManager {@link AccountManager}
     */
    private void removeOldEmails(Account account, AccountExternalId id, ReviewDb db,
                                 AccountManager accountManager) {
        try {
            ResultSet<AccountExternalId> externalIds = db.accountExternalIds().byAccount(id.getAccountId());
            // A failure to unlink one id is logged and the loop continues. A failure to read the
            // list skips all removals.
            for (AccountExternalId externalId : externalIds) {
                String extId = externalId.getExternalId();
                // Only ids with the mailto: scheme are removed. Other ids of the account stay
                // linked.
                if (extId.startsWith("mailto:")) {
                    AuthRequest who = new AuthRequest(ExternalId.Key.parse(extId));
                    who.setEmailAddress(externalId.getEmailAddress());
                    try {
                        accountManager.unlink(account.getId(), who);
                    } catch (AccountException | IOException | ConfigInvalidException e) {
                        String msg = String.format("Cannot remove email address %s from user %s account",
                                externalId.getEmailAddress(), account.getUserName());
                        LOG.warn(msg, e);
                    }
                }
            }
        } catch (OrmException e) {
            String msg = String.format("Cannot get list of external ids for user: %s",
                    account.getUserName());
            LOG.warn(msg, e);
        }
    }

    private Set<String> getUserEmails(UserSoapDO data) {
        // The set removes exact duplicates, though not addresses that differ only in case, and it
        // may contain null. HashSet gives no fixed order, so the order of linking is not defined.
        return Sets.newHashSet(
                data.getAlternateEmail1(),
                data.getAlternateEmail2(),
                data.getAlternateEmail3());
    }

    private void logError(Account account, String altEmail, Exception e) {
        String msg = String.format("Error occurred while adding alternative email %s to " +
                        "user %s. " +
                        "Will continue with other email addresses if there any",
                altEmail, account.getUserName());
        LOG.warn(msg, e);
    }
}
