/*
 * Shows the notification settings of one project. refresh() loads the configuration from the
 * server; on success it builds the view, a table followed by an add button, and fills the table.
 * Error code 1 replaces the content with a no-rights message, and any other error goes to the
 * default handling of NotificationCallback.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.CommonUtils;
import com.galroto.gerrit.client.Utils;
import com.galroto.gerrit.client.notifications.NotificationCallback;
import com.galroto.gerrit.client.notifications.NotificationConfig;
import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.google.common.base.Function;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class NotificationConfigWidget extends Composite {

  /**
   * Names a config by its transport id in operation messages; a null config gives null.
   */
  private static final Function<NotificationConfig, String> FORUM_ID_TRANSLATOR = new Function<NotificationConfig, String>() {

    @Override
    public String apply(NotificationConfig input) {
      if (input == null) {
        return null;
      }
      return input.getTransportId();
    }
  };
  private final Panel widget;
  private final String pluginName;
  private final String projectName;
  private final NotificationConfigTable notificationTable;

  public NotificationConfigWidget(String pluginName, String projectName) {
    this.pluginName = pluginName;
    this.projectName = projectName;
    notificationTable =
        new NotificationConfigTable(pluginName, projectName);
    widget = new VerticalPanel();
    initWidget(widget);
  }

  public void refresh() {
    NotificationConfigResourceInfo.getNotificationConfig(pluginName,
        projectName, new NotificationCallback(Utils.M.readingOperation(), FORUM_ID_TRANSLATOR) {
      @Override
      protected void onOperationSuccess(
          NotificationConfigResourceInfo result) {
        initView();
        notificationTable.fill(result);
      }

      @Override
      protected void displayErrorMsg(
          NotificationConfigResourceInfo result) {
        // Error code 1 is treated as missing rights: everything in the panel is replaced by a
        // label instead of the generic error display.
        if (result.errorCode() == 1) {
          widget.clear();
          widget.add(new Label(Utils.M.hasNoRightsToConfigureNotifications()));
        } else {
          super.displayErrorMsg(result);
        }
      }
    });
  }

  /**
   * Adds the table and the action bar to the panel; each add-button click appends an empty row to
   * the table, whose transport is then chosen through its suggest box.
   */
  private void initView() {
    Panel actions = new HorizontalPanel();
    actions.add(new Button(Utils.M.addNewButton(), new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        notificationTable.addNewRow();
      }
    }));
    widget.add(notificationTable);
    widget.add(actions);
    alignLeft(actions.getElement());
    alignLeft(notificationTable.getElement());
  }

  private void alignLeft(Element element) {
    element.addClassName(CommonUtils.R.css().alignLeftiest());
  }
}
