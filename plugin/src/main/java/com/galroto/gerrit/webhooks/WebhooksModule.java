/*
 * Binds the assisted-inject factories, which WebhooksConfigRefresher uses to create per-project
 * config and saver objects from a project name.
 */
package com.galroto.gerrit.webhooks;

import com.google.gerrit.extensions.config.FactoryModule;

public class WebhooksModule extends FactoryModule {
  @Override
  protected void configure() {
    factory(WebhooksProjectConfig.Factory.class);
    factory(ConfigurationSaver.Factory.class);
  }
}
