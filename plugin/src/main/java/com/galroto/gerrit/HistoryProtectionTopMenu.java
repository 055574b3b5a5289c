/*
 * Builds one Projects menu entry in the constructor and returns that same list on every call.
 */
package com.galroto.gerrit;

import com.google.common.collect.Lists;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.client.GerritTopMenu;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;

import java.util.List;

/**
 * Adds "History Protection" to the Projects menu: the plugin's screen of the backups (rewrites) of
 * the selected project. Gerrit replaces ${projectName} with the URL encoded name of the project
 * shown.
 */
public class HistoryProtectionTopMenu implements TopMenu {
    private final List<MenuEntry> entries;

    @Inject
    HistoryProtectionTopMenu(@PluginName String pluginName) {
        // With the plugin name hp, the link is #/x/hp/list/${projectName}; the _self target opens
        // it in the current window.
        final String url = "#/x/" + pluginName + "/list/${projectName}";
        entries = Lists.newArrayList(new MenuEntry(GerritTopMenu.PROJECTS,
                Lists.newArrayList(new MenuItem("History Protection", url, "_self"))));
    }

    @Override
    public List<MenuEntry> getEntries() {
        return entries;
    }
}
