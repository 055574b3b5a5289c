/*
 * GWT Messages interface; resurrectDialog formats its text with the backup ref.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Messages;

public interface HistoryProtectionMessages extends Messages {

    String resurrectDialog(String backupRef);

}
