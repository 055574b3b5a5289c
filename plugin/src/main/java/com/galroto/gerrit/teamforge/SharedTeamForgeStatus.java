/*
 * Holds the server version in a volatile field, so a version discovered on one thread is seen by
 * all. getVersion stays absent until setVersion is called with a non-null value.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Optional;
import com.google.inject.Singleton;

/**
 * What is known about the TeamForge server for the life of the plugin: its version once
 * discovered.
 */
@Singleton
public class SharedTeamForgeStatus {

    private volatile TeamForgeVersionDiscoverer.Version version;

    public Optional<TeamForgeVersionDiscoverer.Version> getVersion() {
        return Optional.fromNullable(version);
    }

    public void setVersion(TeamForgeVersionDiscoverer.Version version) {
        this.version = version;
    }

    /** Remembers nothing, so every question goes to TeamForge again. */
    public static class NoOp extends SharedTeamForgeStatus {
        /**
         * Because the write is ignored, getVersion stays absent for good.
         */
        @Override
        public void setVersion(TeamForgeVersionDiscoverer.Version version) {
        }
    }
}
