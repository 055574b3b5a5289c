/*
 * Holds one notification transport's settings for REST responses: its id, three flags and a
 * display title.
 */
package com.galroto.gerrit.rest;

public class NotificationConfig {
    public final String transportId;
    public final boolean refUpdates;
    public final boolean historyProtection;
    public final boolean projectConfig;
    public String title;

    public NotificationConfig(final String transportId, final boolean refsUpdates,
                              final boolean historyProtection, final boolean projectConfig) {
        // The title is the only mutable field. It stays equal to the transport id until
        // ToNotficationConfig replaces it with a visible forum title.
        this.title = transportId; //default to the internal id
        this.transportId = transportId;
        this.refUpdates = refsUpdates;
        this.historyProtection = historyProtection;
        this.projectConfig = projectConfig;
    }
}
