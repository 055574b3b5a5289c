/*
 * Bundles notifications.css as the CssResource that NotificationPlugin injects at load.
 */
package com.galroto.gerrit.client;

import com.google.gwt.resources.client.ClientBundle;

/**
 * Styles of the notification configuration screen (Utils.R).
 */
public interface NotificationResources extends ClientBundle {

  @Source("resources/notifications.css")
  NotificationCss css();
}
