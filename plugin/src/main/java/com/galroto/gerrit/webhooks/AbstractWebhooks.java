/*
 * Base holder for a webhook list parsed from JSON. The list may be null or empty.
 */
package com.galroto.gerrit.webhooks;

import java.util.List;

class AbstractWebhooks<T extends Webhook> {
  final List<T> webhooks;

  AbstractWebhooks(List<T> webhooks) {
    this.webhooks = webhooks;
  }
}
