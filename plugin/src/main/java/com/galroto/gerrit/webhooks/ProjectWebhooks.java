/*
 * Project-scope webhook list, the type WebhookReader parses project configuration into.
 */
package com.galroto.gerrit.webhooks;

import java.util.List;

public class ProjectWebhooks extends AbstractWebhooks<ProjectWebhook> {
  ProjectWebhooks(List<ProjectWebhook> webhooks) {
    super(webhooks);
  }
}
