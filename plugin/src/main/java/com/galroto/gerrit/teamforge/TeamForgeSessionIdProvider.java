/*
 * Logs in to TeamForge over SOAP as the configured integration user and returns the session id.
 * Calls are serialised through RemoteAccessSynchronizer. Connection failures and other remote
 * errors give an absent result, while rejected credentials raise InvalidCredentialsException.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.TeamForgeIntegrationPassword;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.common.auth.InvalidCredentialsException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class TeamForgeSessionIdProvider {

  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSessionIdProvider.class);
  private final IGalroToSoap soap;
  private final String integrationUser;
  private final String integrationPassword;
  private final RemoteAccessSynchronizer synchronizer;

  @Inject TeamForgeSessionIdProvider(IGalroToSoap soap, RemoteAccessSynchronizer synchronizer, @TeamForgeIntegrationUser String integrationUser, @TeamForgeIntegrationPassword String integrationPassword) {
    this.soap = soap;
    this.synchronizer = synchronizer;
    this.integrationUser = integrationUser;
    this.integrationPassword = integrationPassword;
  }

  /**
   * The lock is taken before the try block, and the finally block releases it on every exit,
   * including the returns and the throw inside the catch.
   */
  Optional<String> get() throws AuthException {
    String integrationSessionId = null;
    synchronizer.acquireSync();
    try {
      StopwatchUtil stopwatch = StopwatchUtil.start(LOG);
      integrationSessionId = soap.login(integrationUser, integrationPassword);
      stopwatch.stop("Soap", "login");
    } catch (RemoteException e) {
      ExceptionWrapper wrapper = new ExceptionWrapper(e);
      // A connection problem is checked first, so an unreachable server is logged and gives an
      // absent result instead of an error.
      if (wrapper.isConnectionException()) {
        LOG.error("Cannot connect to TeamForge");
        return Optional.absent();
      }
      // Only this exact server message is treated as bad credentials. Any other remote error is
      // logged and gives an absent result.
      if (e.getMessage().equals("Error logging in.  Please verify the username and password.")) {
        throw new InvalidCredentialsException();
      }
      LOG.error("Cannot query TeamForge to authenticate user", e);
      return Optional.absent();
    } finally {
      synchronizer.releaseSync();
    }
    // Login can succeed without an exception yet return a null or empty id, and that case is also
    // treated as bad credentials.
    if (Strings.isNullOrEmpty(integrationSessionId)) {
      throw new InvalidCredentialsException(String.format("Invalid credentials for user %s", integrationUser));
    }
    return Optional.of(integrationSessionId);
  }
}
