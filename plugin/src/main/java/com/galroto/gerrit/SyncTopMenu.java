/*
 * Adds one top-menu entry to the Gerrit UI, holding two links into the configured TeamForge URL.
 * The entry list is built once in the constructor and returned as is on every call.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.TeamForgeMenuHeader;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;

import java.util.List;

public class SyncTopMenu implements TopMenu {
    private final List<MenuEntry> entries;

    @Inject
    SyncTopMenu(@TeamForgeUrl String tfUrl,
                @TeamForgeMenuHeader String cfgMenuName) {
        // The URL is built by plain concatenation, so tfUrl is used exactly as configured.
        final String url = tfUrl +  "/sf/sfmain/do/myPage";
        // Carries the "${tf_context}" placeholder, and the matching MenuItem below passes
        // "tf_context" as its fourth argument.
        final String contextUrl = tfUrl +  "/${tf_context}";
        // A null or empty configured header falls back to "TeamForge".
        final String menuName =
                Strings.isNullOrEmpty(cfgMenuName) ? "TeamForge" : cfgMenuName;
        entries =
              Lists.newArrayList(new MenuEntry(menuName, Lists.newArrayList(
                              new MenuItem("My Workspace", url, "_top"),
                              new MenuItem("Context", contextUrl, "_top",
                                              "tf_context")
                      )));
    }

    @Override
    public List<MenuEntry> getEntries() {
        return entries;
    }
}
