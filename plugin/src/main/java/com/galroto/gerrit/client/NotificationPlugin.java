/*
 * Registers the plugin's web screen. On load it injects the stylesheet. For each token matching
 * list/ followed by any text, it builds a NotificationConfigWidget for the captured project, shows
 * it and asks it to refresh.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.widgets.NotificationConfigWidget;
import com.google.gerrit.plugin.client.Plugin;
import com.google.gerrit.plugin.client.PluginEntryPoint;
import com.google.gerrit.plugin.client.screen.Screen;

/**
 * Entry point of the notification plugin's web UI: #/x/&lt;plugin&gt;/list/&lt;project&gt;
 * shows the project's notification configuration (the target of the Notifications menu item).
 */
public class NotificationPlugin extends PluginEntryPoint {

  @Override
  public void onPluginLoad() {
    // Injected first so the class names are styled before any widget uses them.
    Utils.R.css().ensureInjected();
    final String pluginName = Plugin.get().getPluginName();
    Plugin.get().screenRegex("list/(.*)", new Screen.EntryPoint() {
      @Override
      public void onLoad(Screen screen) {
        NotificationConfigWidget widget =
            new NotificationConfigWidget(pluginName, screen.getToken(1));
        screen.show(widget);
        // refresh runs after show, so the widget is already attached when it fills itself.
        widget.refresh();
      }
    });
  }
}
