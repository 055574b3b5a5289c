// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks.processors;

import com.google.common.base.Supplier;
import com.google.gerrit.server.events.ProjectEvent;
import com.google.gerrit.server.events.SupplierSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.googlesource.gerrit.plugins.webhooks.RemoteConfig;

import java.util.Optional;

/** Sends the event as Gerrit's stream-events JSON. */
public class GerritEventProcessor extends AbstractEventProcessor {
  private static final Gson GSON = new GsonBuilder()
      .registerTypeAdapter(Supplier.class, new SupplierSerializer())
      .create();

  @Override
  protected Optional<Request> doProcess(ProjectEvent event, RemoteConfig remote) {
    return Optional.of(new Request(GSON.toJson(event)));
  }
}
