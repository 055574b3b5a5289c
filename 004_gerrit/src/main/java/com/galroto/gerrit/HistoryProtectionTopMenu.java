package com.galroto.gerrit;

import com.google.common.collect.Lists;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.client.GerritTopMenu;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;

import java.util.List;

/**
 * Adds "History Protection" to the Projects menu: the backups (rewrites) of the selected project,
 * as listed by the plugin's "rewrites" REST view. Gerrit replaces ${projectName} with the URL
 * encoded name of the project shown.
 */
public class HistoryProtectionTopMenu implements TopMenu {
    private final List<MenuEntry> entries;

    @Inject
    HistoryProtectionTopMenu(@PluginName String pluginName) {
        final String url = "/projects/${projectName}/" + pluginName + "~rewrites";
        entries = Lists.newArrayList(new MenuEntry(GerritTopMenu.PROJECTS,
                Lists.newArrayList(new MenuItem("History Protection", url))));
    }

    @Override
    public List<MenuEntry> getEntries() {
        return entries;
    }
}
