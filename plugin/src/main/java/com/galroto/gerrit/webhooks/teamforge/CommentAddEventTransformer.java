/*
 * Converts a Gerrit comment-added event into a TeamForge CommentAddEvent. Each part of the event
 * goes through an injected converter and lands in the event's builder. Change and patch set data
 * go through assisted factories, and the project name key feeds both the TeamForge project and the
 * repository converters. The timestamp is formatted, the approvals are converted, and the author
 * account becomes an Identity. The ignore-internal-refs setting from configuration is handed to
 * the base class constructor.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

class CommentAddEventTransformer extends AbstractChangeEventTransformer<CommentAddedEvent> {

    private final ApprovalsTransformer toApprovals;
    private final DateTimeTransformer toDateTime;
    private final RepositoryTransformer toRepository;
    private final TeamForgeProjectTransformer toProject;
    private final Provider<Identity.Builder> provider;
    private final PatchSet.Factory toPatchSetFactory;
    private final ChangeData.Factory toChangeFactory;

    @Inject
    protected CommentAddEventTransformer(
        TeamForgeConfiguration cfg,
        DateTimeTransformer toDateTime,
        RepositoryTransformer toRepository,
        TeamForgeProjectTransformer toProject,
        ApprovalsTransformer toApprovals,
        Provider<Identity.Builder> provider,
        PatchSet.Factory toPatchSetFactory,
        ChangeData.Factory toChangeFactory) {
        // The flag is read once, here, and passed to the base class; later configuration changes
        // do not reach an existing instance through this call.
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
    public Optional<EventTransformer.Event> apply(CommentAddedEvent event) {
        // Each supplier on the event (change, patchSet, approvals, author) is unwrapped with get()
        // here. A missing TeamForge project becomes null through orElse(null) instead of stopping
        // the conversion. The repository can also be null when the project is not in the project
        // cache.
        CommentAddEvent.Builder builder = new CommentAddEvent.Builder()
                .withChange(toChangeFactory.create(event.change.get()))
                .withPatchSet(toPatchSetFactory.create(event.patchSet.get()))
                .withProject(toProject.apply(event.getProjectNameKey()).orElse(null))
                .withRepository(toRepository.apply(event.getProjectNameKey()))
                .withRef(event.refName)
                .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn))
                .withComment(event.comment)
                .withApprovals(toApprovals.apply(event.approvals.get()))
                .withAuthor(provider.get().withAccount(event.author.get()).build());
        // The result is always present, so this method never filters out an event itself.
        return Optional.of(builder.build());
    }
}
