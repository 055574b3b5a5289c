/*
 * Recomputes the SSH URL from the server config on every get(), so nothing is cached. An address
 * is split into host and port, and each part falls back independently when it is missing or a
 * wildcard.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Strings;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;

import org.eclipse.jgit.lib.Config;

/**
 * The SSH address clients reach Gerrit at, as {@code ssh://host:port}: sshd.advertisedAddress,
 * else sshd.listenAddress, with a wildcard host replaced by the host of the canonical web URL.
 */
public class GerritSshAddressProvider implements Provider<String> {

    private static final int DEFAULT_SSH_PORT = 29418;

    private final Config config;
    private final String canonicalWebUrl;

    @Inject
    GerritSshAddressProvider(@GerritServerConfig Config config,
                             @Nullable @CanonicalWebUrl String canonicalWebUrl) {
        this.config = config;
        this.canonicalWebUrl = canonicalWebUrl;
    }

    @Override
    public String get() {
        // advertisedAddress wins whenever it is set and non-empty. An unset listenAddress becomes
        // "", which ends up as the web host or localhost with port 29418.
        String address = config.getString("sshd", null, "advertisedAddress");
        if (Strings.isNullOrEmpty(address)) {
            address = Strings.nullToEmpty(config.getString("sshd", null, "listenAddress"));
        }
        // Splits on the last colon. For example, "*:29418" gives host "*" and port "29418", while
        // an address without a colon is all host.
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        String port = colon < 0 ? "" : address.substring(colon + 1);
        if (host.isEmpty() || host.equals("*") || host.equals("0.0.0.0")) {
            // getHost() keeps only the host name of the canonical URL and drops its scheme, port
            // and path.
            host = canonicalWebUrl == null ? "localhost" : URI.create(canonicalWebUrl).getHost();
        }
        // A bare host name leaves the port empty, so Gerrit's default SSH port 29418 is used.
        if (port.isEmpty()) {
            port = String.valueOf(DEFAULT_SSH_PORT);
        }
        return String.format("ssh://%s:%s", host, port);
    }
}
