/*
 * Holds GWT-generated singleton instances of the shared Gerrit constants and the
 * history-protection constants and messages, each created once through deferred binding when the
 * class loads.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.GerritConstants;
import com.google.gwt.core.client.GWT;

/**
 * Shared constants and messages for the client.
 */
public class Utils {

    public static final GerritConstants C = GWT.create(GerritConstants.class);
    public static final HistoryProtectionConstants HPC = GWT.create(HistoryProtectionConstants.class);
    public static final HistoryProtectionMessages HPM = GWT.create(HistoryProtectionMessages.class);
}
