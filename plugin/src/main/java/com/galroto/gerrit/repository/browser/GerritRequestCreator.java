/*
 * Builds HTTP requests to one URL fixed at creation, through an assisted-inject factory.
 */
package com.galroto.gerrit.repository.browser;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Builds HTTP requests to one URL of the Gerrit side (e.g. the sync server).
 */
public class GerritRequestCreator {
    public interface Factory {
        /**
         * The URL is passed in by the caller, not injected.
         */
        GerritRequestCreator create(String url);
    }

    private final String url;

    @Inject
    GerritRequestCreator(@Assisted String url) {
        this.url = url;
    }

    public HttpRequest get() {
        // Every call returns a new request object, so one creator can serve many requests.
        return HttpRequest.get(url);
    }
}
