/*
 * Contract for timed work that PeriodicSchedulersRunner starts and shuts down with the plugin.
 */
package com.galroto.gerrit.schedulers;

/**
 * Work that runs on timers while the plugin runs.
 */
public interface PeriodicScheduler {
  void start();

  void shutdown();
}
