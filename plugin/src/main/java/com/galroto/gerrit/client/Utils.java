/*
 * Holds GWT-created instances of Gerrit's account and core constants, this plugin's sync strings
 * and messages, and the history-protection and notification bundles. Each is created once when the
 * class initializes.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.GerritConstants;
import com.google.gerrit.client.account.AccountConstants;
import com.google.gwt.core.shared.GWT;

public class Utils {

	/**
	 * The modifiers compare these labels with rendered button text, so they must resolve to the
	 * same strings Gerrit shows.
	 */
	public static final AccountConstants AC = GWT.create(AccountConstants.class);
	
	public static final SyncConstants SC = GWT.create(SyncConstants.class);

	public static final SyncMessages SM = GWT.create(SyncMessages.class);

	public static final GerritConstants C = GWT.create(GerritConstants.class);

	public static final HistoryProtectionConstants HPC = GWT.create(HistoryProtectionConstants.class);

	public static final HistoryProtectionMessages HPM = GWT.create(HistoryProtectionMessages.class);

	public static final NotificationConfigMessages M = GWT.create(NotificationConfigMessages.class);

	public static final NotificationResources R = GWT.create(NotificationResources.class);

}
