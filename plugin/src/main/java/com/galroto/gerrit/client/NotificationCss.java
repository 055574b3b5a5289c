/*
 * Maps the class names in notifications.css for the table's columns and delete cell to Java
 * accessors.
 */
package com.galroto.gerrit.client;

import com.google.gwt.resources.client.CssResource;

public interface NotificationCss extends CssResource {

  String notificationForumNameColumn();

  String notificationTypesColumn();

  String notificationDeleteColumn();

  String notificationDeleteCell();
}
