/*
 * Carries one ref update and the commits it brought toward the git-push queue. Guice assisted
 * injection supplies the converter, and the factory caller passes the event and the commit list.
 * The queue type is always GIT_PUSH and the project name is taken from the event. Turning the
 * event into message data is left to the converter, which receives this whole object.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * A ref update with the commits it brought, to be sent as a git-push message.
 */
public class OrcPushNotificationEvent implements OrcEvent {
    public final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event;
    public final CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate;
    private final PushNotificationToOrcGitPushData converter;

    interface Factory {
        OrcPushNotificationEvent create(
                GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
                CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate);
    }

    @Inject
    OrcPushNotificationEvent(PushNotificationToOrcGitPushData converter,
            @Assisted GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
            @Assisted CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
        this.converter = converter;
        this.event = event;
        this.commitsToUpdate = commitsToUpdate;
    }

    @Override
    public Optional<OrcData> getOrcData() {
        // The converter reads the public event and commitsToUpdate fields. Nothing is cached, so
        // every call converts again.
        return converter.apply(this);
    }

    @Override
    public QueueType getQueueType() {
        return QueueType.GIT_PUSH;
    }

    @Override
    public String getProjectName() {
        return event.project;
    }

    @Override
    public String toString() {
        return String.format("git-push of %s %s in %s", event.refName, event.newRev, event.project);
    }
}
