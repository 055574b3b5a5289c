/*
 * Converts a Gerrit reviewer-deleted event into an outgoing TeamForge ReviewerDeleteEvent. The
 * change, patch set, reviewer account and approvals are read from the Gerrit event, and each goes
 * through its injected factory or transformer before the builder assembles the result. The project
 * name is resolved twice: once to a TeamForge project, which may be absent, and once to a
 * repository. The ignore-internal-refs setting is handed to the shared base class, and apply
 * itself does no filtering.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.ReviewerDeletedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

/**
 * Registered under the "reviewer-deleted" key in TeamForgeEventProcessor, which passes each
 * matching event to apply.
 */
class ReviewerDeleteEventTransformer extends AbstractChangeEventTransformer<ReviewerDeletedEvent> {

    private final DateTimeTransformer toDateTime;
    private final RepositoryTransformer toRepository;
    private final TeamForgeProjectTransformer toProject;
    private final Provider<Identity.Builder> provider;
    private final PatchSet.Factory toPatchSetFactory;
    private final ChangeData.Factory toChangeFactory;
    private final ApprovalsTransformer toApprovals;

    @Inject
    protected ReviewerDeleteEventTransformer(final TeamForgeConfiguration cfg,
            final DateTimeTransformer toDateTime,
            final RepositoryTransformer toRepository,
            final TeamForgeProjectTransformer toProject,
            final ApprovalsTransformer toApprovals,
            final Provider<Identity.Builder> provider,
            final PatchSet.Factory toPatchSetFactory,
            final ChangeData.Factory toChangeFactory) {
        // Only the configuration flag reaches the base class; the rest of the configuration is not
        // kept.
        super(cfg.isIgnoreInternalRefs());
        this.toDateTime = toDateTime;
        this.toRepository = toRepository;
        this.toProject = toProject;
        this.provider = provider;
        this.toPatchSetFactory = toPatchSetFactory;
        this.toChangeFactory = toChangeFactory;
        this.toApprovals = toApprovals;
    }

    @Override
    public Optional<EventTransformer.Event> apply(final ReviewerDeletedEvent event) {

        // If the TeamForge project lookup comes back empty, the project is set to null and the
        // event is still built. Exceptions from any get() or transformer call propagate out of
        // apply; the processor's wrapper logs them and sends nothing.
        final ReviewerDeleteEvent.Builder builder = new ReviewerDeleteEvent.Builder() //
                .withChange(toChangeFactory.create(event.change.get())) //
                .withPatchSet(toPatchSetFactory.create(event.patchSet.get())) //
                .withProject(toProject.apply(event.getProjectNameKey()).orElse(null)) //
                .withRepository(toRepository.apply(event.getProjectNameKey())) //
                .withRef(event.refName) //
                .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn)) //
                .withComment(event.comment) //
                .withReviewer(provider.get().withAccount(event.reviewer.get()).build()) //
                .withApprovals(toApprovals.apply(event.approvals.get())) //
                // Stock Gerrit 2.14's reviewer-deleted event does not name the remover.
                .withRemover(null);

        // The result is always present, so once apply returns normally, every reviewer-deleted
        // event that reaches it produces a request.
        return Optional.of(builder.build());
    }

}
