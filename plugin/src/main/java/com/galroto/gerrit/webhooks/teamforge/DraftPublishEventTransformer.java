/*
 * Converts a Gerrit draft-published event into a DraftPublishEvent. The change and patch set go
 * through assisted factories, and the project name key goes through both the project and
 * repository converters. The timestamp goes through the date formatter, and the uploader account
 * goes through an identity builder. Unlike the comment transformer, it carries no approvals or
 * comment text.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.DraftPublishedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

class DraftPublishEventTransformer extends AbstractChangeEventTransformer<DraftPublishedEvent> {

    private final DateTimeTransformer toDateTime;
    private final RepositoryTransformer toRepository;
    private final TeamForgeProjectTransformer toProject;
    private final Provider<Identity.Builder> provider;
    private final PatchSet.Factory toPatchSetFactory;
    private final ChangeData.Factory toChangeFactory;

    @Inject
    protected DraftPublishEventTransformer(
        TeamForgeConfiguration cfg,
        DateTimeTransformer toDateTime,
        RepositoryTransformer toRepository,
        TeamForgeProjectTransformer toProject,
        Provider<Identity.Builder> provider,
        PatchSet.Factory toPatchSetFactory,
        ChangeData.Factory toChangeFactory) {
        // The ignore-internal-refs flag is read once at construction and handed to the base class.
        super(cfg.isIgnoreInternalRefs());
        this.toDateTime = toDateTime;
        this.toRepository = toRepository;
        this.toProject = toProject;
        this.provider = provider;
        this.toPatchSetFactory = toPatchSetFactory;
        this.toChangeFactory = toChangeFactory;
    }

    @Override
    public Optional<EventTransformer.Event> apply(DraftPublishedEvent event) {
        // An Identity.Builder is requested from the provider on each call. A TeamForge project
        // that cannot be resolved becomes null through orElse(null), and the repository is null
        // when the project is not cached.
        DraftPublishEvent.Builder builder = new DraftPublishEvent.Builder()
                .withChange(toChangeFactory.create(event.change.get()))
                .withPatchSet(toPatchSetFactory.create(event.patchSet.get()))
                .withProject(toProject.apply(event.getProjectNameKey()).orElse(null))
                .withRepository(toRepository.apply(event.getProjectNameKey()))
                .withRef(event.refName)
                .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn))
                .withUploader(provider.get().withAccount(event.uploader.get()).build());
        // Always returns a present Optional.
        return Optional.of(builder.build());
    }
}
