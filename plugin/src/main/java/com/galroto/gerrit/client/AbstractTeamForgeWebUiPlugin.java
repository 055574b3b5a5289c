/*
 * Injects the shared stylesheet and lets subclasses inject more, then records the top menu element
 * and asks the subclass for its extensions. After that it hooks the window's hashchange event and
 * routes the current URL once, so the first page is handled without waiting for a change. On every
 * route, each extension either displays or hides. topMenu is set before getExtensions runs, so
 * subclasses can use it there.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.plugin.client.PluginEntryPoint;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;

import java.util.Collection;

/**
 * This is an abstract plugin, that is overridden by TeamForge specific JPlugins
 */
public abstract class AbstractTeamForgeWebUiPlugin extends PluginEntryPoint {

	private Collection<GerritUiExtension> extensions;
	protected Element topMenu;

	@Override
	public void onPluginLoad() {
		CommonUtils.R.css().ensureInjected();
		ensureExtensionInjected();
		topMenu = Document.get().getElementById("gerrit_topmenu");
		extensions = getExtensions();
		addHistoryHook(this);
		onHistoryChange(Document.get().getURL());
	}
	
	protected abstract Collection<GerritUiExtension> getExtensions();

	protected void ensureExtensionInjected() {
	}
	
	private final native void addHistoryHook(AbstractTeamForgeWebUiPlugin plugin) /*-{
		
		$wnd.onhashchange = $entry(function(e) {
			var url = $doc.URL;
			plugin.@com.galroto.gerrit.client.AbstractTeamForgeWebUiPlugin::onHistoryChange(Ljava/lang/String;)(url);
			
		});
	}-*/;
	
	private void onHistoryChange(String token) {

		String normalized = token.substring(token.indexOf("#") + 1,
				token.length());
		
		for (GerritUiExtension extension : extensions) {
			if(extension.accept(normalized)) {
				extension.display(normalized);
			} else {
				extension.hide();
			}
		}

	}

}
