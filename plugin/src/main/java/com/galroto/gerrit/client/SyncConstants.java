/*
 * Localized labels for the replacement buttons and the text the settings modifiers insert.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Constants;

public interface SyncConstants extends Constants {

	String buttonAddSshKey();
	
	String buttonRegisterEmail();
	
	String buttonManageIdentities();
	
	String buttonSaveContactInformation();
	
}
