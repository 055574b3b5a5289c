/*
 * Declares the localized texts of the notification configuration UI as a GWT Messages interface,
 * for which GWT generates the implementation from matching message resources. Methods without
 * parameters return fixed labels, button captions and operation names; the others place the given
 * project, forum, transport or error text into their message.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Messages;

public interface NotificationConfigMessages extends Messages {

  String notificationLabel();

  String addNewButton();

  String deleteButton();

  String nameLabel();

  String refUpdatesLabel();

  String historyProtectionLabel();

  String projConfigLabel();

  String notificationTypesLabel();

  String readingOperation();

  String updateOperation();

  String deleteOperation();

  String hasNoRightsToConfigureNotifications();

  String errorForumNotInProject();

  String configurationWarning();

  String configurationAlreadyExists(String transportName);

  String hasNoRightsToConfigureNotificationsInProject(
      String projectName);

  String hasNoRightsToModifyInProject(
    String projectName);

  String hasNoRightsToModifyForumInProject(String forumName,
      String projectName);

  String errorWhileReadingNotificationsConfiguration(
      String errorMessage);

  String unknownErrorWhileOperationIsPerformed(String operation,
      String errorMessage);
}
