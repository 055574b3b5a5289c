/*
 * Sends a caller-supplied VersionSpecific callback to the one method that matches the TeamForge
 * version reported by the discoverer. This keeps version-dependent code in a single object with
 * one method per supported version.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Provides specialized by TeamForge version method
 */
@Singleton
public class TeamForgeVersionProvider {

    /**
     * Implementations give one result per supported version; runOnNextVersion serves VERSION_1610.
     */
    public static interface VersionSpecific<T> {

        T runOnNextVersion();

        T runOn167Version();

        T runOn81Version();

        T runOn80Version();

        T runOn70Version();

        T runOn62Version();

    }

    private final TeamForgeVersionDiscoverer discoverer;

    @Inject
    TeamForgeVersionProvider(TeamForgeVersionDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    public <T> T runOnVersion(VersionSpecific<T> versionSpecific) {
        // The version is asked for on every call, and this class keeps no copy of it.
        TeamForgeVersionDiscoverer.Version version = discoverer.get();
        if (TeamForgeVersionDiscoverer.Version.VERSION_1610 == version) {
            return versionSpecific.runOnNextVersion();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_167 == version) {
            return versionSpecific.runOn167Version();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_81 == version) {
            return versionSpecific.runOn81Version();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_80 == version) {
            return versionSpecific.runOn80Version();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_70 == version) {
            return versionSpecific.runOn70Version();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_62 == version) {
            return versionSpecific.runOn62Version();
        } else {
            // Any version without a branch above throws. A new Version constant therefore needs
            // both a matching interface method and a branch here.
            throw new RuntimeException(
                    String.format("Unsupported version detected: %s",
                                  version.name()));
        }
    }
}
