/*
 * Builds one fixed URI at construction and returns a new HttpGet for it on every get(), so a
 * subclass only chooses the path.
 */
package com.galroto.gerrit.providers;

import com.google.inject.Provider;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * A GET of a path of the plugin's own sync server (its servlets live under /api). A listen host
 * of "*" is reached through 127.0.0.1.
 */
public abstract class AbstractHttpGetProvider implements Provider<HttpGet> {

    private static final String API_CONTEXT = "/api";

    private final URI uri;

    protected AbstractHttpGetProvider(URI listenUri, String path) {
        String authority = listenUri.getRawAuthority();
        if (authority.equals("*") || authority.startsWith("*:")) {
            authority = "127.0.0.1" + authority.substring(1);
        }
        this.uri = URI.create(listenUri.getScheme() + "://" + authority + API_CONTEXT + path);
    }

    @Override
    public HttpGet get() {
        return new HttpGet(uri);
    }
}
