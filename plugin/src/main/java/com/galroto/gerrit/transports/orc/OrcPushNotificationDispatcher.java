/*
 * Turns a ref update and its commits into an OrcPushNotificationEvent, asks OrcNotificationConfig
 * for a RabbitMQ transport, and hands the event to that transport.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Sends each ref update with its commits to the git-push queue of the repository's ORC source.
 */
@Singleton
class OrcPushNotificationDispatcher implements PushNotificationDispatcher {
    private final OrcPushNotificationEvent.Factory eventFactory;
    private final OrcNotificationConfig transportProvider;

    @Inject
    OrcPushNotificationDispatcher(OrcPushNotificationEvent.Factory eventFactory,
            OrcNotificationConfig transportProvider) {
        this.eventFactory = eventFactory;
        this.transportProvider = transportProvider;
    }

    @Override
    public void dispatch(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
            CommitObjectSpecificationCreator.CommitsToUpdate commits) {
        // The event is built first, because the config chooses the transport from the event
        // itself.
        OrcPushNotificationEvent orcEvent = eventFactory.create(event, commits);
        Optional<OrcRabbitMqTransport> transport = transportProvider.get(orcEvent);
        // When no transport is returned, the event is dropped without logging.
        if (transport.isPresent()) {
            transport.get().process(orcEvent);
        }
    }
}
