/*
 * On the web identities route, finds Gerrit's delete-identity button by its localized text in the
 * first div of the body. It replaces that button with a disabled one whose label is about managing
 * identities.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Optional;
import com.google.gwt.dom.client.Element;

public class IdentitiesModifier implements GerritUiExtension {

	private static final String SETTINGS_CONTACT_INFORMATION_TOKEN = "/settings/web-identities";

	private final Element gerritBody;

	public IdentitiesModifier(Element gerritBody) {
		this.gerritBody = gerritBody;
	}

	@Override
	public boolean accept(String historyToken) {
		return SETTINGS_CONTACT_INFORMATION_TOKEN.equals(historyToken);
	}

	@Override
	public void display(String historyToken) {
		
		Optional<Element> displayNameInput = Util.getButton(gerritBody, "div", Utils.AC.buttonDeleteIdentity());
		Util.disableButtonAndChangeItsName(displayNameInput, Utils.SC.buttonManageIdentities());
	}

	@Override
	public void hide() {
	}

}
