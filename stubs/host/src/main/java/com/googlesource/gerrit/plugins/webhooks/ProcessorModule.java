// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.inject.AbstractModule;
import com.googlesource.gerrit.plugins.webhooks.processors.GerritEventProcessor;

/** Binds the {@link EventProcessor}; by default remotes get Gerrit's own event JSON. */
public class ProcessorModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(EventProcessor.class).to(GerritEventProcessor.class);
  }
}
