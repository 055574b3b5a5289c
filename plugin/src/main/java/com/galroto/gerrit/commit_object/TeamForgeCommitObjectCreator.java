/*
 * Routes two kinds of Gerrit events into GerritRevUpdatesCacheHandler. Direct pushes are forwarded
 * as received. A merged change is first turned into a commit specification by
 * GerritSubmitTransformer, then rebuilt as a synthetic ref update that moves the target branch
 * from the parent commit to the merged commit. That ref update is wrapped in a serializable event
 * with its flag set to true. A single shared instance serves all callers.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Container that allows to create commit-object for notifying TeamForge.
 */
@Singleton
public class TeamForgeCommitObjectCreator {
    private final GerritSubmitTransformer submitTransformer;
    private final GerritRevUpdatesCacheHandler updatesCacheHandler;

    @Inject
    TeamForgeCommitObjectCreator(GerritSubmitTransformer submitTransformer,
            GerritRevUpdatesCacheHandler updatesCacheHandler) {
        this.submitTransformer = submitTransformer;
        this.updatesCacheHandler = updatesCacheHandler;
    }

    /**
     * Passes a direct push event to the {@link GerritRevUpdatesCacheHandler}.
     *
     * @param event direct push event
     */
    public void handleDirectPush(RefUpdatedEvent event) {
        updatesCacheHandler.handleUpdateEvent(event);
    }

    /**
     * Transforms Gerrit submit event to direct push event that tells TeamForge that revision gets
     * into target branch.
     *
     * @param gerritEvent submit event
     */
    public void handleGerritSubmit(ChangeMergedEvent gerritEvent) {
        // An absent result means the merge is not reported at all; nothing reaches the cache
        // handler.
        Optional<PrivateApi.CommitSpecification> tfCommit
                = submitTransformer.transform(gerritEvent);
        if (tfCommit.isPresent()) {
            RefUpdatedEvent updateEvent = new RefUpdatedEvent();
            // ofInstance returns the same object on every get(), so the following lines fill in
            // that one attribute in place.
            updateEvent.refUpdate = Suppliers.ofInstance(new RefUpdateAttribute());
            // New and old revisions come from the transformed commit rather than the change, so
            // the handler sees a step from the parent commit to the merged commit.
            updateEvent.refUpdate.get().newRev = tfCommit.get().commitId;
            updateEvent.refUpdate.get().oldRev = tfCommit.get().parentId;
            // Project and branch are taken from the merged change, so the update is placed on the
            // branch the change was merged into.
            updateEvent.refUpdate.get().project = gerritEvent.change.get().project;
            updateEvent.refUpdate.get().refName = gerritEvent.change.get().branch;
            updateEvent.submitter = Suppliers.ofInstance(new AccountAttribute());
            // The submitter username is set to the commit author from the specification, not to
            // whoever triggered the merge.
            updateEvent.submitter.get().username = tfCommit.get().author;
            // Unlike handleDirectPush, this path wraps the event itself and passes true as the
            // second argument.
            updatesCacheHandler.handleUpdateEvent(
                    new GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent(updateEvent,
                            true
                    )
            );
        }
    }
}
