/*
 * Holds the server information that RestApi decodes from the REST server endpoint, as final fields
 * behind getters.
 */
package com.galroto.gerrit.teamforge;

import java.util.Date;

public class RestApiVersion {
    private final String version;
    private final boolean hostedMode;
    private final String broadcast;
    private final boolean broadcastHidable;
    private final String serverTimezoneOffset;
    private final Date serverTime;
    private final String locale;
    private final boolean canEditBroadcast;

    /**
     * The argument order differs from the field order: serverTime comes before
     * serverTimezoneOffset.
     */
    public RestApiVersion(String version, boolean hostedMode, String broadcast, boolean broadcastHidable, Date serverTime, String serverTimezoneOffset, String locale, boolean canEditBroadcast) {
        this.version = version;
        this.hostedMode = hostedMode;
        this.broadcast = broadcast;
        this.broadcastHidable = broadcastHidable;
        this.serverTimezoneOffset = serverTimezoneOffset;
        // The Date is copied, so later changes to the caller's object do not alter this one. A
        // null serverTime throws NullPointerException here.
        this.serverTime = new Date(serverTime.getTime());
        this.locale = locale;
        this.canEditBroadcast = canEditBroadcast;
    }

    public String getVersion() {
        return version;
    }

    public boolean isHostedMode() {
        return hostedMode;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public boolean isBroadcastHidable() {
        return broadcastHidable;
    }

    public Date getServerTime() {
        // Returns a copy for the same reason, so callers cannot change the stored time.
        return new Date(serverTime.getTime());
    }

    public String getServerTimezoneOffset() {
        return serverTimezoneOffset;
    }

    public String getLocale() {
        return locale;
    }

    public boolean getCanEditBroadcast() {
        return canEditBroadcast;
    }
}
