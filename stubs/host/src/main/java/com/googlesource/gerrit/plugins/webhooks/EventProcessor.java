// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.common.collect.ImmutableMap;
import com.google.gerrit.server.events.ProjectEvent;

import java.util.Map;
import java.util.Optional;

/** Turns an event into the request posted to a remote, or nothing when it is not sent there. */
public interface EventProcessor {
  class Request {
    public final String body;
    public final Map<String, String> headers;

    public Request(String body) {
      this(body, ImmutableMap.of());
    }

    public Request(String body, Map<String, String> headers) {
      this.body = body;
      this.headers = headers;
    }
  }

  Optional<Request> process(ProjectEvent event, RemoteConfig remote);
}
