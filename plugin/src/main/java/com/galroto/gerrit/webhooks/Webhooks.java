/*
 * Webhook list without filters, used for the system and repository scopes.
 */
package com.galroto.gerrit.webhooks;

import java.util.List;

public class Webhooks extends AbstractWebhooks<Webhook> {
  Webhooks(List<Webhook> webhooks) {
    super(webhooks);
  }
}
