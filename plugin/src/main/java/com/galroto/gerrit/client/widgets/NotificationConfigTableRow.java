/*
 * Builds and drives one data row of the notification table. The constructor appends a name cell,
 * three checkboxes and a delete button at the table's current row count and wires each control to
 * NotificationConfigResourceInfo calls. A row whose config lacks a transport id starts with a name
 * suggest box: checkbox changes are only kept in the local config until a suggestion is selected,
 * which sends the whole config and swaps the box for a plain label. While an update is in flight
 * its control is disabled, and failed checkbox updates are rolled back. The shared configs set is
 * updated on add, save and delete.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.OkDialog;
import com.galroto.gerrit.client.Utils;
import com.galroto.gerrit.client.notifications.NotificationCallback;
import com.galroto.gerrit.client.notifications.NotificationConfig;
import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.galroto.gerrit.client.notifications.NotificationDelete;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gerrit.client.ConfirmationCallback;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.Set;

class NotificationConfigTableRow {

  private final CheckBox hp;
  private final CheckBox refsChanges;
  private final CheckBox projConf;
  private final String pluginName;
  private final String projectName;
  private final Set<String> configs;
  private final NotificationConfig config;
  private final NotificationConfigTable table;
  /**
   * Run when the user confirms the duplicate-transport dialog; it drops this unsaved row from the
   * table.
   */
  private final ConfirmationCallback duplicateRowCallback;
  /**
   * Each reads and writes one boolean of config, so the generic save can capture the old value and
   * restore it on failure.
   */
  private final ConfigHandler<Boolean> hpHandler;
  private final ConfigHandler<Boolean> refsChangesHandler;
  private final ConfigHandler<Boolean> projConfigHandler;
  /**
   * Names a config in operation error messages: this row's title when the config has this row's
   * transport id and the title is non-empty, otherwise the transport id.
   */
  private final Function<NotificationConfig, String> forumIdTranslator;
  /**
   * Name suggest box of a row whose transport is not chosen or not yet saved; null once the row
   * shows a plain label.
   */
  private NotificationConfigNameSuggest labelBox;

  /**
   * Creates an empty config, so the row starts with a suggest box.
   */
  public NotificationConfigTableRow(String pluginName,
      String projectName, NotificationConfigTable notificationConfigTable,
      Set<String> configs) {
    this(pluginName, projectName, notificationConfigTable, configs,
        NotificationConfig.create());
  }

  public NotificationConfigTableRow(String pluginName, String projName,
      NotificationConfigTable notificationTable, Set<String> cfgs,
      NotificationConfig cfg) {
    this.table = notificationTable;
    this.config = cfg;
    this.projectName = projName;
    this.pluginName = pluginName;
    this.configs = cfgs;
    this.duplicateRowCallback = new ConfirmationCallback() {
      @Override
      public void onOk() {
        NotificationConfigTableRow.this.table
            .removeRow(NotificationConfigTableRow.this);
      }
    };
    this.refsChangesHandler = new ConfigHandler<Boolean>() {
      @Override
      Boolean getValue() {
        return NotificationConfigTableRow.this.config.getRefUpdates();
      }

      @Override
      void setValue(Boolean newValue) {
        NotificationConfigTableRow.this.config.setRefUpdates(newValue);
      }
    };
    this.hpHandler = new ConfigHandler<Boolean>() {
      @Override
      Boolean getValue() {
        return NotificationConfigTableRow.this.config
            .getHistoryProtection();
      }

      @Override
      void setValue(Boolean newValue) {
        NotificationConfigTableRow.this.config
            .setHistoryProtection(newValue);
      }
    };
    this.projConfigHandler = new ConfigHandler<Boolean>() {
      @Override
      Boolean getValue() {
        return NotificationConfigTableRow.this.config.getProjectConfig();
      }
      @Override
      void setValue(Boolean newValue) {
        NotificationConfigTableRow.this.config.setProjectConfig(newValue);
      }
    };

    // The row is appended after all existing rows; later operations recompute the index with
    // getCurrentRowNum because deleting earlier rows shifts it.
    int rowNum = table.getRowCount();
    addTransportLabel(table, rowNum, cfg);

    refsChanges =
        addColumn(table, rowNum, NotificationConfigTable.REFS_CHANGES_COL,
            config.getRefUpdates(),
            new ValueChangeHandler<Boolean>() {
              @Override
              public void onValueChange(
                  ValueChangeEvent<Boolean> event) {
                // The handler only runs after the field is assigned, so it can disable its own
                // checkbox until the update finishes.
                refsChanges.setEnabled(false);
                save(refsChanges, refsChanges, event.getValue(),
                    refsChangesHandler);
              }
            });

    hp =
        addColumn(table, rowNum, NotificationConfigTable.HISTORY_PROTECTION_COL,
            config.getHistoryProtection(),
            new ValueChangeHandler<Boolean>() {
              @Override
              public void onValueChange(
                  ValueChangeEvent<Boolean> event) {
                hp.setEnabled(false);
                save(hp, hp, event.getValue(), hpHandler);
              }
            });

    projConf =
        addColumn(table, rowNum, NotificationConfigTable.PROJ_CONFIG_COL,
            config.getProjectConfig(),
            new ValueChangeHandler<Boolean>() {
              @Override
              public void onValueChange(
                  ValueChangeEvent<Boolean> event) {
                projConf.setEnabled(false);
                save(projConf, projConf, event.getValue(),
                    projConfigHandler);
              }
            });

    this.forumIdTranslator = new Function<NotificationConfig, String>() {
      @Override
      public String apply(NotificationConfig input) {
        if (input.getTransportId().equals(
          NotificationConfigTableRow.this.config.getTransportId())
            && !Strings.isNullOrEmpty(NotificationConfigTableRow.this.config.getTitle())) {
          return NotificationConfigTableRow.this.config.getTitle();
        }
        return input.getTransportId();
      }
    };

    table.setWidget(rowNum, NotificationConfigTable.DELETE_COL, new Button(Utils.M.deleteButton(),
        new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // Captured now so the success callback unregisters the id that was actually deleted.
            final String transportId = config.getTransportId();
            // A row that never got a transport id exists only in the page, so it is removed
            // without a server call.
            if (labelBox != null
                && Strings.isNullOrEmpty(transportId)) {
              configs.remove(transportId);
              table.removeRow(NotificationConfigTableRow.this);
              return;
            }

            // The delete request carries only the transport id.
            NotificationDelete delete = NotificationDelete.create();
            delete.setTransportId(config.getTransportId());
            NotificationConfigResourceInfo.delteNotificationConfig(
                pluginName, projectName, delete,
                new NotificationCallback(Utils.M.deleteOperation(), forumIdTranslator) {
              @Override
              protected void onOperationSuccess(
                  NotificationConfigResourceInfo result) {
                configs.remove(transportId);
                table.removeRow(NotificationConfigTableRow.this);
              }
            });
          }
        }));

    FlexTable.FlexCellFormatter fmt = table.getFlexCellFormatter();

    fmt.addStyleName(rowNum, NotificationConfigTable.NAME_COL, Gerrit.RESOURCES.css()
        .dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.NAME_COL, Gerrit.RESOURCES.css()
        .leftMostCell());

    // NOTIFICATION_TYPES_COL equals REFS_CHANGES_COL, so this styles the ref-updates cell.
    fmt.addStyleName(rowNum, NotificationConfigTable.NOTIFICATION_TYPES_COL, Gerrit.RESOURCES
        .css().dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.HISTORY_PROTECTION_COL, Gerrit.RESOURCES
        .css().dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.PROJ_CONFIG_COL, Gerrit.RESOURCES
        .css().dataCell());

    fmt.addStyleName(rowNum, NotificationConfigTable.DELETE_COL, Gerrit.RESOURCES.css()
        .dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.DELETE_COL, Utils.R.css()
        .notificationDeleteCell());
  }

  String getTransportId() {
    return config.getTransportId();
  }

  /**
   * Returns true when the config already has an id or the suggest box offers one; in the second
   * case that id is copied into the config first, so the next update carries it.
   */
  private boolean ensureTransportId() {
    if (hasTransportId()
        || (labelBox != null && !Strings.isNullOrEmpty(labelBox
            .getId()))) {
      if (labelBox != null && !Strings.isNullOrEmpty(labelBox.getId())) {
        config.setTransportId(labelBox.getId());
      }
      return true;
    }
    return false;
  }

  /**
   * Used for the name selection: sends the whole config, including checkbox values that were only
   * kept locally so far.
   */
  private void save(final HasEnabled state) {
    if (!ensureTransportId()) {
      return;
    }
    NotificationConfigResourceInfo.updateNotificationConfig(pluginName,
        projectName, config, new NotificationRowCallback(Utils.M.updateOperation(),
            state, forumIdTranslator) {
          @Override
          protected void onOperationSuccess(
              NotificationConfigResourceInfo result) {
            // A non-null box means this was the row's first successful save: the box is replaced
            // by the title label and the id is registered as configured.
            if (labelBox != null) {
              labelBox = null;
              int rowNum =
                  table.getCurrentRowNum(NotificationConfigTableRow.this);
              table.setWidget(rowNum, NotificationConfigTable.NAME_COL,
                  new Label(config.getTitle()));

              configs.add(config.getTransportId());
            }
          }
        });
  }

  private <T> void save(final HasEnabled state,
      final HasValue<T> valueHolder, final T newValue,
      final ConfigHandler<T> handler) {
    // Without a transport id there is nothing to update on the server yet, so the value is only
    // kept in the config and goes out with the first save.
    if (!ensureTransportId()) {
      handler.setValue(newValue);
      state.setEnabled(true);
      return;
    }
    // The old value is read before the new one is set, so both failure paths can restore the
    // checkbox and the config; for a CheckBox, setValue fires no change event, so the rollback
    // does not start another save.
    final T oldValue = handler.getValue();
    handler.setValue(newValue);
    NotificationConfigResourceInfo.updateNotificationConfig(pluginName,
        projectName, config, new NotificationRowCallback(Utils.M.updateOperation(),
            state, forumIdTranslator) {
          @Override
          public void onFailure(Throwable caught) {
            super.onFailure(caught);
            valueHolder.setValue(oldValue);
            handler.setValue(oldValue);
          }

          @Override
          protected void displayErrorMsg(
              NotificationConfigResourceInfo result) {
            super.displayErrorMsg(result);
            valueHolder.setValue(oldValue);
            handler.setValue(oldValue);
          }
        });
  }

  private CheckBox addColumn(NotificationConfigTable table, int rowNum,
      int column, boolean state, ValueChangeHandler<Boolean> handler) {
    final CheckBox checkbox = newCheckbox(state, handler);
    table.setWidget(rowNum, column, checkbox);
    return checkbox;
  }

  private boolean hasTransportId() {
    return !Strings.isNullOrEmpty(config.getTransportId());
  }

  private void addTransportLabel(NotificationConfigTable table, int rowNum,
      NotificationConfig cfg) {
    // A saved config shows its title as a fixed label and registers its id; otherwise the user
    // picks the transport through a suggest box.
    if (hasTransportId()) {
      table.setWidget(rowNum, NotificationConfigTable.NAME_COL, new Label(cfg.getTitle()));
      configs.add(cfg.getTransportId());
    } else {
      labelBox =
          new NotificationConfigNameSuggest(
              new NotificationConfigNameSuggestOracle(pluginName,
                  projectName));
      labelBox.addSelectionHandler(new SelectionHandler<SuggestOracle.Suggestion>() {
        @Override
        public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
          String transportId = labelBox.getId();
          String transportName = labelBox.getText();
          // An id that another row already uses is not saved; the dialog's OK removes this row
          // instead.
          if (!configs.contains(transportId)) {
            config.setTitle(transportName);
            // The suggest box itself is passed as the control to re-enable when the update
            // finishes.
            save(labelBox);
          } else {
            OkDialog info =
                new OkDialog(Utils.M.configurationWarning(),
                    Utils.M.configurationAlreadyExists(transportName),
                    duplicateRowCallback);
            info.center();
          }
        }
      });
      table.setWidget(rowNum, NotificationConfigTable.NAME_COL, labelBox);
    }
  }

  private CheckBox newCheckbox(boolean status,
      ValueChangeHandler<Boolean> handler) {
    final CheckBox checkBox = new CheckBox();
    // The handler is attached before the initial value is set, but setValue without the fire flag
    // raises no change event, so building the row sends nothing.
    checkBox.addValueChangeHandler(handler);
    checkBox.setValue(status);
    return checkBox;
  }

  /**
   * Re-enables its control on every outcome (success, transport failure or a server error reply)
   * before the base callback handles it.
   */
  private class NotificationRowCallback extends NotificationCallback {

    private final HasEnabled state;

    public NotificationRowCallback(String operation,
        HasEnabled state, Function<NotificationConfig, String> forumIdTranslator) {
      super(operation, forumIdTranslator);
      this.state = state;
    }

    @Override
    protected void onOperationSuccess(NotificationConfigResourceInfo result) {
      // does nothing by default, subclasses override it
    }

    @Override
    public void onSuccess(NotificationConfigResourceInfo result) {
      state.setEnabled(true);
      super.onSuccess(result);
    }

    @Override
    public void onFailure(Throwable caught) {
      state.setEnabled(true);
      super.onFailure(caught);
    }

    @Override
    protected void displayErrorMsg(NotificationConfigResourceInfo result) {
      state.setEnabled(true);
      super.displayErrorMsg(result);
    }
  }

  /**
   * Accessor pair for one config field, letting the generic save treat the three checkboxes the
   * same way.
   */
  private abstract class ConfigHandler<T> {
    abstract T getValue();
    abstract void setValue(T newValue);
  }
}
