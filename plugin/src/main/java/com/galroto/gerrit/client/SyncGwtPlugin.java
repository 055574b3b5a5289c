/*
 * Server-side registration of the GWT module named sync_ui.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.extensions.webui.GwtPlugin;

public class SyncGwtPlugin extends GwtPlugin {

	public SyncGwtPlugin() {
		super("sync_ui");
	}

}
