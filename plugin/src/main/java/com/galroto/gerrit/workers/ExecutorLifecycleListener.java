/*
 * Ties a subclass's executor to the plugin lifecycle: createExecutor is called on every start, and
 * stop works on the executor that start stored, so start must come first.
 */
package com.galroto.gerrit.workers;

import com.google.gerrit.extensions.events.LifecycleListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lifecycle listener that owns an executor: start creates it, stop shuts it down and waits
 * a while for the queued tasks to finish.
 */
public abstract class ExecutorLifecycleListener implements LifecycleListener {
  private static final Logger LOG = LoggerFactory.getLogger(ExecutorLifecycleListener.class);
  private static final long STOP_TIMEOUT_SECONDS = 30;

  /**
   * Volatile so that a stop on another thread sees the executor that start assigned.
   */
  protected volatile ExecutorService executor;

  protected abstract ExecutorService createExecutor();

  @Override
  public void start() {
    executor = createExecutor();
  }

  @Override
  public void stop() {
    executor.shutdown();
    try {
      if (!executor.awaitTermination(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        LOG.warn("{} tasks did not finish within {} s", getClass().getSimpleName(),
            STOP_TIMEOUT_SECONDS);
        // After 30 seconds, running tasks are interrupted and queued ones are dropped.
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      // Restores the interrupt flag so the caller still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
