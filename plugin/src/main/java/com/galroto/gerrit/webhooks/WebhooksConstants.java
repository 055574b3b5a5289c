/*
 * Holds the webhook type names. TEAMFORGE is the type written when a hook gives none.
 */
package com.galroto.gerrit.webhooks;

public class WebhooksConstants {
  public static final String GERRIT = "gerrit";
  public static final String TEAMFORGE = "teamforge";

  private WebhooksConstants() {
  }
}
