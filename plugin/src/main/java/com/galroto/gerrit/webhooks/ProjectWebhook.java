/*
 * A webhook read from a project's configuration, with an optional Filter.
 * WebhooksConfigRefresher.isWebhookRelevant uses that Filter to decide whether the hook applies to
 * this server.
 */
package com.galroto.gerrit.webhooks;

import java.util.List;
import java.util.stream.Collectors;

class ProjectWebhook extends Webhook {
  /**
   * Both fields come from JSON and may be null. A null or empty servers list means no server
   * restriction.
   */
  static class Filter {
    public final String adapter;
    public final List<String> servers;

    Filter(final String adapter,
           final List<String> servers) {
      this.adapter = adapter;
      this.servers = servers;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("Filter {\n");
      builder.append("  adapter:").append(adapter).append(",\n");
      builder.append("  servers:");
      if (servers != null && !servers.isEmpty()) {
        builder.append(servers.stream().collect(Collectors.joining(", ", "[", "]")));
      } else {
        builder.append("empty");
      }
      builder.append("\n");
      builder.append("}");

      return builder.toString();
    }
  }

  public final Filter filter;

  ProjectWebhook(final String url,
                 final String type,
                 final List<String> eventTypes,
                 final Boolean ignoreSslWarnings,
                 final Integer connectTimeout,
                 final Integer readTimeout,
                 final Integer maxRetryCount,
                 final Filter filter) {
    super(url, type, eventTypes, ignoreSslWarnings, connectTimeout, readTimeout, maxRetryCount);
    this.filter = filter;
  }
}
