/*
 * Ties every PeriodicScheduler in a DynamicSet to the plugin lifecycle. MODULE declares the set
 * and registers this runner as a lifecycle listener. The runner's start then calls start on each
 * member, and its stop calls shutdown on each.
 */
package com.galroto.gerrit.schedulers;

import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Module;

/**
 * Starts every registered periodic scheduler with the plugin and shuts them down with it.
 */
public class PeriodicSchedulersRunner implements LifecycleListener {

  public static final Module MODULE = new LifecycleModule() {
    @Override
    protected void configure() {
      // Declares the set so that schedulers bound elsewhere join it; with none bound, start and
      // stop do nothing.
      DynamicSet.setOf(binder(), PeriodicScheduler.class);
      listener().to(PeriodicSchedulersRunner.class);
    }
  };

  private final DynamicSet<PeriodicScheduler> schedulers;

  @Inject
  protected PeriodicSchedulersRunner(DynamicSet<PeriodicScheduler> schedulers) {
    this.schedulers = schedulers;
  }

  @Override
  public void start() {
    for (PeriodicScheduler scheduler : schedulers) {
      scheduler.start();
    }
  }

  @Override
  public void stop() {
    for (PeriodicScheduler scheduler : schedulers) {
      // Each scheduler gets shutdown, the counterpart of the start it received when the plugin
      // started.
      scheduler.shutdown();
    }
  }
}
