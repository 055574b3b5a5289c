/*
 * Holds one webhook's settings as parsed from JSON. Boxed types let every field except the list be
 * null. WebhooksConfigRefresher.readConfig replaces a null type, SSL flag, timeout or retry count
 * with its default.
 */
package com.galroto.gerrit.webhooks;

import java.util.List;

class Webhook {
  final String url;
  final String type;
  final List<String> eventTypes;
  final Boolean ignoreSslWarnings;
  final Integer connectTimeout;
  final Integer readTimeout;
  final Integer maxRetryCount;

  Webhook(final String url,
          final String type,
          final List<String> eventTypes,
          final Boolean ignoreSslWarnings,
          final Integer connectTimeout,
          final Integer readTimeout,
          final Integer maxRetryCount) {
    this.url = url;
    this.type = type;
    this.eventTypes = eventTypes;
    this.ignoreSslWarnings = ignoreSslWarnings;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.maxRetryCount = maxRetryCount;
  }
}
