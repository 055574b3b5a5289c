/*
 * Reads teamforge.externalSystemId from the integration config on each call, giving null when the
 * key is absent.
 */
package com.galroto.gerrit.providers;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class ExternalSystemIdProvider implements Provider<String> {
  private final IntegrationConfig config;

  @Inject
  ExternalSystemIdProvider(IntegrationConfig config) {
    this.config = config;
  }

  @Override
  public String get() {
    return config.get().getString("teamforge", null, "externalSystemId");
  }
}
