/*
 * Turns a "git clone <url>" command into the URL alone, with any user info removed. The result is
 * absent when the text is null, lacks the exact prefix, has nothing after it, or is not a valid
 * URI.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Function;

public class CheckoutCommandToUriTransformer implements Function<String, Optional<String>> {

    private static final String CLONE_PREFIX = "git clone ";

    @Override
    public Optional<String> apply(@Nullable String input) {
        if (Strings.isNullOrEmpty(input) || !input.startsWith(CLONE_PREFIX)) {
            return Optional.absent();
        }
        String server = input.substring(CLONE_PREFIX.length());
        if (Strings.isNullOrEmpty(server)) {
            return Optional.absent();
        }
        try {
            final URI uri = new URI(server);
            final String userInfo = uri.getUserInfo();
            if (!Strings.isNullOrEmpty(userInfo)) {
                // suppose that the URI contains ://USERNAME[;PASSWORD]@host/...
                server = server.replace(userInfo + '@', "");
            }
            return Optional.of(server);
        } catch (URISyntaxException e) {
            return Optional.absent();
        }
    }
}
