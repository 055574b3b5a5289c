/*
 * Makes sure the local account named "gerrit" exists, holds the administrate-server capability and
 * carries the SSH public key published in the external system's adapter parameters. ensure() runs
 * these steps in order, stops at the first one that fails and reports it as a Status value.
 * Account creation goes through createUser(), which authenticates the name through AccountManager.
 * The cache is then read again so the later steps act on the created account, and the key itself
 * is stored by SshPublicKeySetter.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.providers.AdministrateServerCapabilityEnsurer;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.account.AuthRequest;
import com.google.inject.Inject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplicationUserEnsurer {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationUserEnsurer.class);

  private final ScmSoap scmSoap;
  private final AccountCache accountCache;
  private final AccountManager accountManager;
  private final SshPublicKeySetter pubKeySetter;
  private final AdministrateServerCapabilityEnsurer adminRightsEnsurer;

  /**
   * Result of ensure(): SUCCESS only when the key was written; every other value names the step
   * that stopped the run.
   */
  enum Status {
    SUCCESS,
    ACCOUNT_CREATION_FAILED,
    PUB_KEY_READ_FAILED,
    NO_PUBLIC_KEY,
    SET_PULBIC_KEY_FAILED
  }

  @Inject
  ReplicationUserEnsurer(
      ScmSoap scmSoap,
      AccountCache accountCache,
      AccountManager accountManager,
      SshPublicKeySetter pubKeySetter,
      AdministrateServerCapabilityEnsurer adminRightsEnsurer) {
    this.scmSoap = scmSoap;
    this.accountCache = accountCache;
    this.pubKeySetter = pubKeySetter;
    this.accountManager = accountManager;
    this.adminRightsEnsurer = adminRightsEnsurer;
  }

  Status ensure() {
    AccountState account = accountCache.getByUsername("gerrit");
    if (account == null) {
      LOG.info("Creating account for TeamForge Replication User: {}",
          "gerrit");
      try {
        // Any of the three exceptions ends the run here, so neither admin rights nor the key are
        // touched.
        createUser();
      } catch (AuthException | AccountException | IOException e) {
        LOG.error("Cannot create account for TeamForge Replication User", e);
        return Status.ACCOUNT_CREATION_FAILED;
      }
    }

    //Read account again
    account = accountCache.getByUsername("gerrit");

    //Ensure it has admin rights
    adminRightsEnsurer.ensure(account);


    Response<ExternalSystemSoapDO> externalSystemResp = scmSoap.getExternalSystem();
    // An empty payload means the external system could not be read at all, which is reported apart
    // from a missing key.
    if (!externalSystemResp.payload().isPresent()) {
      return Status.PUB_KEY_READ_FAILED;
    }

    SoapNamedValues adapterParams = externalSystemResp.payload().get().getAdapterParams();
    if (adapterParams == null) {
      return Status.NO_PUBLIC_KEY;
    }

    // Names and values are parallel arrays: with names {"Url", "PublicKey"} the key is values[1].
    // Only the first "PublicKey" entry is used, and a null or empty value counts as no key.
    String[] names = adapterParams.getNames();
    for(int i = 0; i < names.length ; ++i) {
      if ("PublicKey".equals(names[i])) {
        String pubKey = adapterParams.getValues()[i];
        if (Strings.isNullOrEmpty(pubKey)) {
          return Status.NO_PUBLIC_KEY;
        }

        LOG.info("Setting public key for replication user");
        if (!pubKeySetter.set(account.getAccount(), pubKey)) {
          return Status.SET_PULBIC_KEY_FAILED;
        }
        return Status.SUCCESS;
      }
    }

    // Reached when no adapter parameter is named "PublicKey".
    return Status.NO_PUBLIC_KEY;
  }

  private void createUser() throws AuthException, AccountException, IOException {
    // Stock Gerrit creates the account on its first authentication.
    AuthRequest who = AuthRequest.forUser("gerrit");
    who.setDisplayName("TeamForge Replication User");
    accountManager.authenticate(who);

  }
}
