/*
 * Converts a Gerrit reviewer-added event into a ReviewerAddEvent. The change and patch set go
 * through assisted factories, and the project name key resolves both the TeamForge project and the
 * repository. The timestamp is formatted, and the added reviewer account becomes an Identity. The
 * configured ignore-internal-refs flag is handed to the base class.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

class ReviewerAddEventTransformer extends AbstractChangeEventTransformer<ReviewerAddedEvent> {

    private final DateTimeTransformer toDateTime;
    private final RepositoryTransformer toRepository;
    private final TeamForgeProjectTransformer toProject;
    private final Provider<Identity.Builder> provider;
    private final PatchSet.Factory toPatchSetFactory;
    private final ChangeData.Factory toChangeFactory;

    @Inject
    protected ReviewerAddEventTransformer(
        TeamForgeConfiguration cfg,
        DateTimeTransformer toDateTime,
        RepositoryTransformer toRepository,
        TeamForgeProjectTransformer toProject,
        Provider<Identity.Builder> provider,
        PatchSet.Factory toPatchSetFactory,
        ChangeData.Factory toChangeFactory) {
        // The flag is read once at construction and passed to the base class.
        super(cfg.isIgnoreInternalRefs());
        this.toDateTime = toDateTime;
        this.toRepository = toRepository;
        this.toProject = toProject;
        this.provider = provider;
        this.toPatchSetFactory = toPatchSetFactory;
        this.toChangeFactory = toChangeFactory;
    }

    @Override
    public Optional<EventTransformer.Event> apply(ReviewerAddedEvent event) {
        // The event's suppliers are unwrapped with get() here. An unresolved TeamForge project
        // becomes null through orElse(null), and the repository is null for an uncached project.
        // The reviewer Identity comes from a builder requested from the provider on this call.
        ReviewerAddEvent.Builder builder = new ReviewerAddEvent.Builder()
                .withChange(toChangeFactory.create(event.change.get()))
                .withPatchSet(toPatchSetFactory.create(event.patchSet.get()))
                .withProject(toProject.apply(event.getProjectNameKey()).orElse(null))
                .withRepository(toRepository.apply(event.getProjectNameKey()))
                .withRef(event.refName)
                .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn))
                .withReviewer(provider.get().withAccount(event.reviewer.get()).build());
        // Always returns a present Optional.
        return Optional.of(builder.build());
    }
}
