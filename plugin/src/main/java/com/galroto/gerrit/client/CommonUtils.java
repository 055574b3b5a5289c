/*
 * Holds GWT-created instances of Gerrit's core constants and messages, the admin messages and the
 * shared resource bundle. Each is created once when the class initializes and is reused by screens
 * and dialogs.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.GerritConstants;
import com.google.gerrit.client.GerritMessages;
import com.google.gerrit.client.admin.AdminMessages;
import com.google.gwt.core.client.GWT;

public class CommonUtils {

	public static final GerritConstants C = GWT.create(GerritConstants.class);
	public static final GerritMessages M = GWT.create(GerritMessages.class);
	public static final CommonResources R = GWT.create(CommonResources.class);
	public static final AdminMessages AM = GWT.create(AdminMessages.class);

}
