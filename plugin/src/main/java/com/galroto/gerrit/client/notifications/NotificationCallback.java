/*
 * Base callback for notification REST calls. A transport failure or any non-zero error code ends
 * in a warning dialog, while error code 0 hands the result to the subclass through
 * onOperationSuccess. operation is the name shown in messages, and forumIdTranslator turns the
 * refused entry into the forum text used for error code 2.
 */
package com.galroto.gerrit.client.notifications;

import com.galroto.gerrit.client.OkDialog;
import com.galroto.gerrit.client.Utils;
import com.google.common.base.Function;
import com.google.gerrit.client.ConfirmationCallback;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Handles the answer of a notification REST call: success goes to onOperationSuccess, an error
 * code or a failure is shown in a dialog.
 */
public abstract class NotificationCallback implements
    AsyncCallback<NotificationConfigResourceInfo> {

  private final String operation;
  private final Function<NotificationConfig, String> forumIdTranslator;

  public NotificationCallback(String operation,
      Function<NotificationConfig, String> forumIdTranslator) {
    this.operation = operation;
    this.forumIdTranslator = forumIdTranslator;
  }

  @Override
  public void onSuccess(NotificationConfigResourceInfo result) {
    // Only 0 counts as success. Any other code, including codes displayErrorMsg does not list,
    // shows a dialog instead.
    if (result.errorCode() == 0) {
      onOperationSuccess(result);
    } else {
      displayErrorMsg(result);
    }
  }

  @Override
  public void onFailure(Throwable caught) {
    // The exception's message is passed on as the cause text.
    show(Utils.M.unknownErrorWhileOperationIsPerformed(operation, caught.getMessage()));
  }

  protected abstract void onOperationSuccess(NotificationConfigResourceInfo result);

  /**
   * 1: not a project owner; 2: no right to modify the forum (the refused entry is echoed back);
   * 3: the configuration could not be read.
   */
  protected void displayErrorMsg(NotificationConfigResourceInfo result) {
    switch (result.errorCode()) {
      case 1:
        show(Utils.M.hasNoRightsToConfigureNotificationsInProject(result.projectName()));
        break;
      case 2:
        NotificationConfig[] refused = result.notifications();
        // If no refused entry is echoed back, the message names only the project.
        show(refused.length > 0
            ? Utils.M.hasNoRightsToModifyForumInProject(forumIdTranslator.apply(refused[0]),
                result.projectName())
            : Utils.M.hasNoRightsToModifyInProject(result.projectName()));
        break;
      case 3:
        show(Utils.M.errorWhileReadingNotificationsConfiguration(operation));
        break;
      default:
        // Unknown codes are shown by number; for example, code 7 reports "7" as the cause.
        show(Utils.M.unknownErrorWhileOperationIsPerformed(operation,
            String.valueOf(result.errorCode())));
    }
  }

  private void show(String message) {
    // onOk is empty: acknowledging the warning triggers nothing further.
    new OkDialog(Utils.M.configurationWarning(), message, new ConfirmationCallback() {
      @Override
      public void onOk() {
      }
    }).center();
  }
}
