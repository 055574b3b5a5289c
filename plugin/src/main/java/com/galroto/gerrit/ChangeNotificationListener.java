/*
 * Receives Gerrit stream events as a user-scoped listener and routes them to the commit object
 * creator, the notification dispatcher and an ORC lifecycle listener. Ref updates that are not
 * skipped go to the creator as direct pushes and are dispatched as push notification events, but
 * they never reach the ORC listener. Change-merged events go to the creator as Gerrit submits and
 * then to the ORC listener, as do all other event types. Start and stop are passed straight
 * through to the ORC listener.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectCreator;
import com.galroto.gerrit.events.PushNotificationEvent;
import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.galroto.gerrit.transports.orc.LifecycleEventListener;
import com.google.gerrit.common.UserScopedEventListener;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ChangeNotificationListener implements UserScopedEventListener,
        LifecycleListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(ChangeNotificationListener.class);

    /**
     * Hex form of the all-zero object id, which Git uses as oldRev when a ref is created and as
     * newRev when it is deleted.
     */
    private static final String ZERO_REF = ObjectId.zeroId().getName();

    private static final String REFS_NOTES = "refs/notes/";

    private final SiteAdminUserProvider siteAdmin;

    private final NotificationDispatcher dispatcher;

    private final PushNotificationEvent.Factory pushEventFactory;

    private final TeamForgeCommitObjectCreator creator;

    private final LifecycleEventListener orcEventListener;

    @Inject
    ChangeNotificationListener(NotificationDispatcher dispatcher,
            SiteAdminUserProvider integarionUser,
            PushNotificationEvent.Factory pushEventFactory,
            TeamForgeCommitObjectCreator creator,
            @OrcNotificationsSupported Provider<LifecycleEventListener> orcEventListenerProvider) {
        this.dispatcher = dispatcher;
        this.siteAdmin = integarionUser;
        this.pushEventFactory = pushEventFactory;
        this.creator = creator;
        // The provider is resolved once here, so whichever implementation is bound under the ORC
        // qualifier stays fixed for the life of this singleton.
        orcEventListener = orcEventListenerProvider.get();
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof RefUpdatedEvent) {
            RefUpdatedEvent refUpdateEvent = (RefUpdatedEvent) event;
            LOG.debug("Received ref-updated event for {}",
                    getLogData(refUpdateEvent));
            // A ref update whose old and new revisions are both zero, or whose ref name is null,
            // under refs/changes/ or under refs/notes/, is logged and dropped without reaching the
            // creator, dispatcher or ORC listener.
            if (attemptToDeleteNonExistingRef(refUpdateEvent)
                    || isForIgnoredRef(refUpdateEvent.refUpdate.get())) {
                LOG.info("Ref-updated event for {} is skipped",
                        getLogData(refUpdateEvent));
                return;
            } else {
                // The creator sees the push before the notification is dispatched, and the early
                // return keeps ref-updated events away from the ORC listener.
                creator.handleDirectPush(refUpdateEvent);
                dispatcher.dispatch(pushEventFactory.create(refUpdateEvent));
                return;
            }
        } else if (event instanceof ChangeMergedEvent) {
            ChangeMergedEvent changeMergedEvent = (ChangeMergedEvent) event;
            LOG.debug("Received change-merged-event for {}",
                    getLogData(changeMergedEvent));
            creator.handleGerritSubmit(changeMergedEvent);
        }
        // Reached for change-merged events after submit handling and for every event type other
        // than ref-updated.
        orcEventListener.onEvent(event);
    }

    @Override
    public void start() {
        orcEventListener.start();
    }

    @Override
    public void stop() {
        orcEventListener.stop();
    }

    /**
     * Checks whether the event deletes a ref that never existed, i.e. both the
     * old and the new revision are the zero id.
     */
    private boolean attemptToDeleteNonExistingRef(RefUpdatedEvent refUpdateEvent) {
        return ZERO_REF.equals(refUpdateEvent.refUpdate.get().oldRev)
                && ZERO_REF.equals(refUpdateEvent.refUpdate.get().newRev);
    }

    /**
     * Supplies the user that scopes event delivery for this listener, asked of the site admin
     * provider on each call.
     */
    @Override
    public CurrentUser getUser() {
        return siteAdmin.get();
    }

    /**
     * Checks if the event is for one of the refs that should be ignored.
     */
    private boolean isForIgnoredRef(RefUpdateAttribute attribute) {
        // A null ref name counts as ignored and is tested first, so the prefix checks never
        // dereference null.
        return (attribute.refName == null)
                || (attribute.refName.startsWith("refs/changes/"))
                || attribute.refName.startsWith(REFS_NOTES);
    }

    /**
     * Returns an object whose toString builds the message, so the formatting happens only if the
     * logger actually renders the argument.
     */
    private Object getLogData(final RefUpdatedEvent event) {
        return new Object() {
            @Override
            public String toString() {
                return String.format(
                        "project %s, ref %s, oldRev %s, newRev %s",
                        event.getProjectNameKey(), event.getRefName(),
                        event.refUpdate.get().oldRev,
                        event.refUpdate.get().newRev);
            }
        };
    }

    private Object getLogData(final ChangeMergedEvent event) {
        return new Object() {
            @Override
            public String toString() {
                return String.format("project %s, ref %s, changeId %s",
                        event.getProjectNameKey(), event.getRefName(),
                        event.changeKey);
            }
        };
    }

}
