/*
 * Keeps a shared online flag driven by call outcomes. The flag starts true, and after each
 * monitored call it goes false if the Response holds a connection exception and true otherwise.
 */
package com.galroto.gerrit.teamforge;

import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;

public class CheckingConnectionMonitor implements ConnectionMonitor {

  private final static ExceptionWrapper NO_CONNECTION_FAULT =
      new ExceptionWrapper(new AxisFault(
          Constants.QNAME_NO_SERVICE_FAULT_CODE,
          "Synthetic ConnectionException from ConnectionMonitor",
          null, null));

  @Inject
  CheckingConnectionMonitor() { }

  private final AtomicBoolean online = new AtomicBoolean(true);

  @Override
  public <T> Response<T> executeAndCheck(MonitoredCallable<T> callable) {
    final Response<T> response = callable.call();
    monitor(response);
    return response;
  }

  @Override
  public <T> Response<T> checkAndExecute(MonitoredCallable<T> callable) {
    // While offline, the call is skipped and the prebuilt Response carrying a synthetic NoService
    // AxisFault is returned; only executeAndCheck or resetConnectionState can set the flag back to
    // true.
    if (!online.get()) {
      return new Response<>(NO_CONNECTION_FAULT);
    }
    final Response<T> response = callable.call();
    monitor(response);
    return response;
  }

  @Override
  public void resetConnectionState() {
    online.set(true);
  }

  private <T> void monitor(final Response<T> response) {
    this.online.set(
        !response.exception().isPresent() || !response.exception().get().isConnectionException());
  }
}
