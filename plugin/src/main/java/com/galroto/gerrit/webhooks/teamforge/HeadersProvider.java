/*
 * Supplies the HTTP headers for an outgoing TeamForge webhook request.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class HeadersProvider {

    public Map<String, String> get(EventTransformer.Event event) {
        // The event argument is ignored, so each request gets the same one-entry immutable map.
        return ImmutableMap.of("X-Ctf-Scm", "git");
    }
}
