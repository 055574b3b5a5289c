/*
 * Lays out the notification table as a FlexTable with two header rows followed by one row per
 * transport configuration. The table owns the list of row objects and a set of configured
 * transport ids, and hands both to every NotificationConfigTableRow. Each row places its own cells
 * at the current row count and calls back into removeRow and getCurrentRowNum. A row's table index
 * is therefore its list position plus two, so rows must be added to the list in the order they are
 * appended to the table.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.Utils;
import com.galroto.gerrit.client.notifications.NotificationConfig;
import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.google.common.collect.Lists;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationConfigTable extends Composite {

  /**
   * Cell indices in data rows. NOTIFICATION_TYPES_COL and REFS_CHANGES_COL share index 1: the
   * first names the header cell spanning the three checkbox columns, the second the ref-updates
   * cell in data rows.
   */
  static final int NAME_COL = 0;
  static final int NOTIFICATION_TYPES_COL = 1;
  static final int REFS_CHANGES_COL = 1;
  static final int HISTORY_PROTECTION_COL = 2;
  static final int PROJ_CONFIG_COL = 3;
  static final int DELETE_COL = 4;
  private static final int HEADER_HEIGHT = 2;
  private final FlexTable table;
  private final String pluginName;
  private final String projectName;
  /**
   * Transport ids that already have a row, shared by reference with each row so a new row can
   * detect a duplicate selection.
   */
  private final Set<String> configs;
  private List<NotificationConfigTableRow> rows;

  public NotificationConfigTable(String pluginName, String projectName) {
    configs = new HashSet<String>();
    this.pluginName = pluginName;
    this.projectName = projectName;
    table = new FlexTable();
    initWidget(table);

    rows = new ArrayList<NotificationConfigTableRow>();
  }

  public void clear() {
    table.clear();
  }

  public void fill(NotificationConfigResourceInfo result) {
    table.addStyleName(Gerrit.RESOURCES.css().changeTable());
    table.setWidget(0, NAME_COL, new Label(Utils.M.nameLabel()));
    table.setWidget(0, NOTIFICATION_TYPES_COL,
        new Label(Utils.M.notificationTypesLabel()));
    // Because cell 1 of this row spans three columns, cell index 2 sits over the delete column,
    // which is why it gets an empty label and the delete column style.
    table.setWidget(0, HISTORY_PROTECTION_COL, new Label(""));

    FlexTable.FlexCellFormatter fmt = table.getFlexCellFormatter();
    fmt.addStyleName(0, NAME_COL, Gerrit.RESOURCES.css()
        .dataHeader());
    fmt.addStyleName(0, NAME_COL, Utils.R.css()
        .notificationForumNameColumn());
    fmt.addStyleName(0, NOTIFICATION_TYPES_COL,
        Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(0, NOTIFICATION_TYPES_COL, Utils.R.css()
        .notificationTypesColumn());
    fmt.addStyleName(0, HISTORY_PROTECTION_COL,
        Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(0, HISTORY_PROTECTION_COL,
        Utils.R.css().notificationDeleteColumn());

    fmt.setRowSpan(0, NAME_COL, HEADER_HEIGHT);
    fmt.setColSpan(0, NOTIFICATION_TYPES_COL, 3);
    fmt.setRowSpan(0, HISTORY_PROTECTION_COL, HEADER_HEIGHT);

    // The name column spans both header rows, so cell indices of the
    // second header row start at the notification type columns.
    table.setWidget(1, 0, new Label(Utils.M.refUpdatesLabel()));
    table.setWidget(1, 1,
        new Label(Utils.M.historyProtectionLabel()));
    table.setWidget(1, 2,
        new Label(Utils.M.projConfigLabel()));

    fmt.addStyleName(1, 0, Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(1, 1, Gerrit.RESOURCES
        .css().dataHeader());
    fmt.addStyleName(1, 2, Gerrit.RESOURCES.css()
        .dataHeader());

    // With no configurations only the header is drawn, and the rows list stays as it was.
    if (result.notifications() == null ||
        result.notifications().length == 0) {
      return;
    }

    rows = Lists.newArrayListWithCapacity(result
        .notifications().length);
    // Each row constructor appends itself at the current row count, so list order and table order
    // match: the first config goes to table row 2 at list index 0.
    for (NotificationConfig config : result.notifications()) {
      NotificationConfigTableRow row =
          new NotificationConfigTableRow(pluginName, projectName,
              this, configs, config);
      rows.add(row);
      configs.add(config.getTransportId());
    }
  }

  public void addNewRow() {
    NotificationConfigTableRow row =
        new NotificationConfigTableRow(pluginName, projectName,
            this, configs);
    rows.add(row);
  }

  void removeRow(NotificationConfigTableRow row) {
    // The table index must be read before the row leaves the list, since getCurrentRowNum depends
    // on its list position; later rows then shift up by one in both.
    int rowIndex = getCurrentRowNum(row);
    table.removeRow(rowIndex);
    rows.remove(row);
    configs.remove(row.getTransportId());
  }

  FlexTable.FlexCellFormatter getFlexCellFormatter() {
    return table.getFlexCellFormatter();
  }

  void setWidget(int row, int cell, Widget widget) {
    table.setWidget(row, cell, widget);
  }

  int getRowCount() {
    return table.getRowCount();
  }

  // Data rows follow the two header rows.
  int getCurrentRowNum(NotificationConfigTableRow row) {
    return rows.indexOf(row) + 2;
  }
}
