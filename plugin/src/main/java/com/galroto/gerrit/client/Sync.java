/*
 * Concrete entry point. It initializes Gerrit's RPC status before the base load runs, then
 * supplies four extensions built on gerrit_body and the top menu. The base class calls
 * getExtensions after topMenu is set. A HashSet holds the extensions, so the order in which they
 * see route changes does not follow insertion order.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.RpcStatusInitializer;
import com.google.gerrit.plugin.client.Plugin;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Sync extends AbstractTeamForgeWebUiPlugin {

	@Override
	public void onPluginLoad() {
		RpcStatusInitializer.init();
		super.onPluginLoad();
	}

	@Override
	protected Collection<GerritUiExtension> getExtensions() {
		Element gerritBody = Document.get().getElementById("gerrit_body");
		HideSshKeyAdditionModifier hideSshKeyAdditionModifier = new HideSshKeyAdditionModifier(gerritBody);
		IdentitiesModifier identitiesModifier = new IdentitiesModifier(gerritBody);
		ContactInformationModifier contactiInformationModifier = new ContactInformationModifier(gerritBody);

		Plugin plugin = Plugin.get();

		ContextMenuModifier repositoriesMenuModifier = new ContextMenuModifier(topMenu, plugin);

		Set<GerritUiExtension> modifiers = new HashSet<GerritUiExtension>();

		modifiers.add(repositoriesMenuModifier);
		modifiers.add(identitiesModifier);
		modifiers.add(hideSshKeyAdditionModifier);
		modifiers.add(contactiInformationModifier);
		return modifiers;
	}

}
