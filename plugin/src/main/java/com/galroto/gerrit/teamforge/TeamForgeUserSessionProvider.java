/*
 * Caches one TeamForge user session response behind synchronized methods. get refreshes it lazily
 * when nothing is cached or the cached response has no payload, so a failed lookup is retried on
 * the next call.
 */
package com.galroto.gerrit.teamforge;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class TeamForgeUserSessionProvider {
  private final UserSoap userSoap;
  private Response<String> sessionId;

  @Inject TeamForgeUserSessionProvider(UserSoap userSoap) {
    this.userSoap = userSoap;
  }

  public synchronized Response<String> get() {
    if (sessionId == null || !sessionId.payload().isPresent()) {
      refresh();
    }
    return sessionId;
  }

  public synchronized void refresh() {
    // A new SOAP session id is requested first, and the user session is then looked up through it.
    userSoap.newSessionId();
    Response<String> response = userSoap.getUserSessionBySoapId();
    sessionId = response;
  }
}
