package com.galroto.gerrit;

import com.google.common.collect.Lists;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.client.GerritTopMenu;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;

import java.util.List;

/**
 * This class is to add a menu item in the top menu gerrit bar, Project
 * category.The menu points to Notifications UI page.
 */
public class NotificationTopMenu implements TopMenu {

    private final List<MenuEntry> entries;

    @Inject
    NotificationTopMenu(@PluginName String pluginName) {
        // Plugin "foo" gives "#/x/foo/list/${projectName}". The token is literal text, not
        // expanded here.
        String url = "#/x/" + pluginName + "/list/${projectName}";
        // "_self" opens the page in the current window. The list is built once, and every call
        // returns the same instance.
        entries = Lists.newArrayList(new TopMenu.MenuEntry(GerritTopMenu.PROJECTS, Lists.newArrayList(new MenuItem("Notifications", url, "_self"))));
    }
    @Override
    public List<MenuEntry> getEntries() {
        return entries;
    }

}
