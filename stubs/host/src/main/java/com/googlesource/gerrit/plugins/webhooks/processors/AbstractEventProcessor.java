// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks.processors;

import com.google.gerrit.server.events.ProjectEvent;
import com.googlesource.gerrit.plugins.webhooks.EventProcessor;
import com.googlesource.gerrit.plugins.webhooks.RemoteConfig;

import java.util.Arrays;
import java.util.Optional;

/** Sends an event only when the remote lists its type, or lists no types at all. */
public abstract class AbstractEventProcessor implements EventProcessor {
  @Override
  public Optional<Request> process(ProjectEvent event, RemoteConfig remote) {
    return shouldProcess(event, remote) ? doProcess(event, remote) : Optional.empty();
  }

  protected boolean shouldProcess(ProjectEvent event, RemoteConfig remote) {
    String[] events = remote.getEvents();
    return events.length == 0 || Arrays.asList(events).contains(event.getType());
  }

  protected abstract Optional<Request> doProcess(ProjectEvent event, RemoteConfig remote);
}
