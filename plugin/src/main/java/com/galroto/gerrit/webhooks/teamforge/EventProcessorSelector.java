/*
 * Acts as the webhook event processor and, for each event, delegates to the processor that matches
 * the remote's configured type.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.gerrit.server.events.ProjectEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.webhooks.EventProcessor;
import com.googlesource.gerrit.plugins.webhooks.RemoteConfig;

import java.util.Optional;

@Singleton
class EventProcessorSelector implements EventProcessor {

    private final RemoteToEventProcessor toProcessor;

    @Inject
    EventProcessorSelector(RemoteToEventProcessor toProcessor) {
        this.toProcessor = toProcessor;
    }

    @Override
    public Optional<Request> process(ProjectEvent event, RemoteConfig remote) {
        // The choice is made per call, so remotes of different types are served by this one
        // singleton.
        return toProcessor.apply(remote).process(event, remote);
    }
}
