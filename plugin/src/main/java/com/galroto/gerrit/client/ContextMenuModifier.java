/*
 * Drives the context link in Gerrit's top menu. The constructor finds the anchor with id
 * tf_context and class menuItem inside a gwt-TabPanelBottom div. It reads that anchor's href as
 * the base URL and builds an ordered chain of context handlers that share one
 * TfProjectLinkHandler. Every route is accepted. On display, the first handler that claims the
 * token sets the context; if none does, the anchor is hidden.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.menu.ChangeMenuContextHandler;
import com.galroto.gerrit.client.menu.ContextHandler;
import com.galroto.gerrit.client.menu.DashboardContextHandler;
import com.galroto.gerrit.client.menu.HistoryProtectionMenuContextHandler;
import com.galroto.gerrit.client.menu.NotificationsMenuContextHandler;
import com.galroto.gerrit.client.menu.ProjectMenuContextHandler;
import com.galroto.gerrit.client.menu.TfProjectLinkHandler;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gerrit.plugin.client.Plugin;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;

import java.util.List;

public class ContextMenuModifier implements GerritUiExtension {

	private final Optional<Element> contextMenu;
	
	/**
	 * Absent when the anchor was not found or the href is null; passed to the link handler either
	 * way.
	 */
	private final Optional<String> tfBaseUrl;
	
	private final List<ContextHandler> contextHandlers;

	public ContextMenuModifier(Element gerritTopMenu, Plugin plugin) {
		contextMenu = getContextAnchorFromTopMenu(gerritTopMenu);
		tfBaseUrl = getTfBaseUrl(contextMenu);
		TfProjectLinkHandler linkHandler = new TfProjectLinkHandler(plugin, tfBaseUrl);
		// Order matters: display stops at the first handler whose handles returns true, so an
		// earlier broad handler would shadow later ones.
		contextHandlers = Lists.newArrayList(
			new ProjectMenuContextHandler(linkHandler),
			new NotificationsMenuContextHandler(linkHandler),
			new HistoryProtectionMenuContextHandler(linkHandler),
			new DashboardContextHandler(linkHandler), 
			new ChangeMenuContextHandler(linkHandler)
		);
	}

	@Override
	public void hide() {
	}

	@Override
	public void display(String historyToken) {
		// make sure we found the context menu
		if(!contextMenu.isPresent()) {
			return;
		}
		
		for(ContextHandler handler : contextHandlers) {
			if(handler.handles(historyToken)) {
				handler.setContext(historyToken, contextMenu.get());
				return;
			}
		}
		
		// we currently can't handle the history token, thus hide the menu
		hideMenu();
	}
	
	@Override
	public boolean accept(String historyToken) {
		// Always true, so the plugin router never calls hide here; display runs on every route and
		// decides itself whether to hide the menu.
		return true;
	}
	
	private void hideMenu() {
		if (contextMenu.isPresent()) {
			Util.hideElement(contextMenu.get());
		}
	}

	private Optional<String> getTfBaseUrl(Optional<Element> context) {
		if (!context.isPresent()) {
			return Optional.absent();
		}
		return Optional.fromNullable(context.get().getAttribute("href"));
	}

	private Optional<Element> getContextAnchorFromTopMenu(Element gerritTopMenu) {
		NodeList<Element> menuDivs = gerritTopMenu.getElementsByTagName("div");
		for (int i = 0; i < menuDivs.getLength(); i++) {
			Element bottomPanel = menuDivs.getItem(i);
			if (!"gwt-TabPanelBottom".equals(bottomPanel.getClassName())) {
				continue;
			}

			NodeList<Element> anchors = bottomPanel.getElementsByTagName("a");
			for (int j = 0; j < anchors.getLength(); j++) {
				Element contextAnchor = anchors.getItem(j);
				// Both class and id must match; the first such anchor in the first qualifying
				// panel is returned.
				if ("menuItem".equals(contextAnchor.getClassName()) && "tf_context".equals(contextAnchor.getId())) {
					return Optional.of(contextAnchor);
				}
			}
		}
		return Optional.absent();
	}

}
