/*
 * On the SSH keys settings route, swaps two of Gerrit's buttons for disabled ones labeled from
 * SyncConstants. One is the add-key button in the addSshKeyPanel table; the other is the
 * show-add-key button in the screen div. Each lookup searches only the first element with that tag
 * and class, and a button that isn't found is skipped.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Optional;
import com.google.gwt.dom.client.Element;

public class HideSshKeyAdditionModifier implements GerritUiExtension {

	private static final String SCREEN_PANEL = "screen";

	private static final String ADD_SSH_KEY_PANEL = "addSshKeyPanel";

	private static final String SETTINGS_SSH_TOKEN = "/settings/ssh-keys";

	private final Element gerritBody;

	public HideSshKeyAdditionModifier(Element gerritBody) {
		this.gerritBody = gerritBody;
	}

	@Override
	public boolean accept(String historyToken) {
		return SETTINGS_SSH_TOKEN.equals(historyToken);
	}

	@Override
	public void display(String historyToken) {
		Optional<Element> addButton = Util.getButton(gerritBody, "table", ADD_SSH_KEY_PANEL,
				Utils.AC.buttonAddSshKey());
		Util.disableButtonAndChangeItsName(addButton, Utils.SC.buttonAddSshKey());
		addButton = Util.getButton(gerritBody, "div", SCREEN_PANEL, Utils.AC.buttonShowAddSshKey());
		Util.disableButtonAndChangeItsName(addButton, Utils.SC.buttonAddSshKey());		
	}

	@Override
	public void hide() {
	}

}
