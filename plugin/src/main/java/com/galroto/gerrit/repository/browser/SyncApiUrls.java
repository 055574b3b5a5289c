/*
 * Builds the base URL of the sync server's REST API once, from the listen URI, and appends
 * endpoint paths to it.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.annotations.SyncServerListenUri;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;

/**
 * URLs of the sync server's REST paths (its servlets live under /api). A listen host of "*" is
 * reached through 127.0.0.1.
 */
@Singleton
public class SyncApiUrls {
    private static final String API_CONTEXT = "/api";

    private final String base;

    @Inject
    SyncApiUrls(@SyncServerListenUri URI listenUri) {
        String authority = listenUri.getRawAuthority();
        if (authority.equals("*") || authority.startsWith("*:")) {
            authority = "127.0.0.1" + authority.substring(1);
        }
        this.base = listenUri.getScheme() + "://" + authority + API_CONTEXT;
    }

    public String refreshUser(String username) {
        // The user-specific path comes from RestApiUrls and is appended to the base.
        return base + RestApiUrls.getUserRefreshUrl(username);
    }
}
