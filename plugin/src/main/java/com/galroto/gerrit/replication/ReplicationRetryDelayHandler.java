/*
 * Gives a growing retry delay that starts at 1, doubles on each call, is capped at the configured
 * maximum and can be reset to 1.
 */
package com.galroto.gerrit.replication;

import java.util.concurrent.atomic.AtomicInteger;

public class ReplicationRetryDelayHandler {

  private static final int INITIAL_DELAY = 1;

  private final int configuredMaxDelay;
  private final AtomicInteger currentDelay;

  ReplicationRetryDelayHandler(int configuredMaxDelay) {
    this.currentDelay = new AtomicInteger(INITIAL_DELAY);
    this.configuredMaxDelay = configuredMaxDelay;
  }

  /**
   * Returns the current delay and doubles it for the next call, up to the
   * configured maximum.
   */
  public long getCurrentDelay() {
    long value = currentDelay.get();
    // Once the maximum is reached, it is returned unchanged. With a maximum of 5, successive calls
    // return 1, 2, 4, 5, 5.
    if (configuredMaxDelay == value) {
      return value;
    }

    // The doubling is done in long to avoid int overflow before the cap. With a maximum of 0, the
    // first call still returns 1 and later calls return 0.
    currentDelay.set((int) Math.min(2L * value, configuredMaxDelay));
    return value;
  }

  public void resetDelay() {
    currentDelay.set(INITIAL_DELAY);
  }
}
