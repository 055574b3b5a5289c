/*
 * Adds ProjectsRemovePeriodicScheduler to the set of PeriodicScheduler bindings; as an eager
 * singleton it is created when the injector is built, not on first use.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.replication.slave.schedulers.ProjectsRemovePeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;

public class SlavePeriodicSchedulersModule extends AbstractModule {
  @Override
  protected void configure() {
    DynamicSet
        .bind(binder(), PeriodicScheduler.class)
        .to(ProjectsRemovePeriodicScheduler.class).asEagerSingleton();
  }
}
