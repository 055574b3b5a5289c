/*
 * Chooses which webhook processor handles a remote from the remote.<name>.type key in that
 * remote's effective configuration. There are two choices: the stock Gerrit processor or the
 * TeamForge one.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.inject.Inject;
import com.googlesource.gerrit.plugins.webhooks.EventProcessor;
import com.googlesource.gerrit.plugins.webhooks.RemoteConfig;
import com.googlesource.gerrit.plugins.webhooks.processors.GerritEventProcessor;

import java.util.Optional;
import java.util.function.Function;

class RemoteToEventProcessor implements Function<RemoteConfig, EventProcessor> {

    private final GerritEventProcessor gerrit;
    private final TeamForgeEventProcessor teamforge;

    @Inject
    RemoteToEventProcessor(
        GerritEventProcessor gerrit,
        TeamForgeEventProcessor teamforge) {
        this.gerrit = gerrit;
        this.teamforge = teamforge;
    }

    @Override
    public EventProcessor apply(RemoteConfig remote) {
        // A missing type defaults to teamforge, and the value is lower-cased before matching. For
        // example, type = Gerrit becomes gerrit and selects the Gerrit processor.
        String type = Optional
                .ofNullable(remote.getEffective().getString("remote", remote.getName(), "type"))
                .orElse("teamforge")
                .toLowerCase();
        switch (type) {
            case "gerrit":
                return gerrit;
            case "teamforge":
            // Any other value, such as jenkins, falls through to the TeamForge processor instead
            // of failing.
            default:
                return teamforge;
        }
    }
}
