/*
 * Builds a new elastic thread pool on every get call, with no core threads and a direct hand-off
 * queue.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.MaxRabbitMqExecutorsFactor;
import com.galroto.gerrit.annotations.MaxRabbitMqThreadIdleTime;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Singleton
class RabbitMqExecutorProvider implements Provider<ThreadPoolExecutor>  {

  private final int threadsMultiplier;
  private final long maxIdleTime;

  @Inject
  RabbitMqExecutorProvider(
      @MaxRabbitMqExecutorsFactor int threadsMultiplier,
      @MaxRabbitMqThreadIdleTime long maxIdleTime) {
    this.threadsMultiplier = threadsMultiplier;
    this.maxIdleTime = maxIdleTime;
  }

  @Override
  public ThreadPoolExecutor get() {
    // SynchronousQueue holds no tasks, so threads start per task up to processors times the factor
    // (4 processors and factor 2 give 8), and idle ones exit after maxIdleTime seconds; beyond
    // that limit submissions are rejected.
    return new ThreadPoolExecutor(
        0, Runtime.getRuntime().availableProcessors() * this.threadsMultiplier,
        this.maxIdleTime, TimeUnit.SECONDS,
        new SynchronousQueue<>());
  }
}
