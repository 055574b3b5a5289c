package com.galroto.gerrit.webhooks;

import com.galroto.gerrit.webhooks.teamforge.TeamForgeWebhooksModule;
import com.google.inject.AbstractModule;
import com.googlesource.gerrit.plugins.webhooks.Module;

/**
 * Installs the {@link com.googlesource.gerrit.plugins.webhooks.Module} configured with the TeamForge module.
 */
public class GerritWebhooksModule extends AbstractModule {

  @Override
  protected void configure() {
    // The TeamForge bindings are passed into the webhooks Module instead of being installed here
    // directly.
    install(new Module(new TeamForgeWebhooksModule()));
  }
}
