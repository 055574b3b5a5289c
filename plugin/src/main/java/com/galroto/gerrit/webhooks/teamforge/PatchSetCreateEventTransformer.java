/*
 * Converts a Gerrit patch-set-created event into a PatchSetCreateEvent. The change and patch set
 * go through assisted factories, and the project name key resolves both the TeamForge project and
 * the repository. The event timestamp is formatted, and the uploader account becomes an Identity.
 * The configured ignore-internal-refs flag is passed to the base class.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.PatchSetCreatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

class PatchSetCreateEventTransformer extends AbstractChangeEventTransformer<PatchSetCreatedEvent> {

    private final DateTimeTransformer toDateTime;
    private final RepositoryTransformer toRepository;
    private final TeamForgeProjectTransformer toProject;
    private final Provider<Identity.Builder> provider;
    private final PatchSet.Factory toPatchSetFactory;
    private final ChangeData.Factory toChangeFactory;

    @Inject
    protected PatchSetCreateEventTransformer(
        TeamForgeConfiguration cfg,
        DateTimeTransformer toDateTime,
        RepositoryTransformer toRepository,
        TeamForgeProjectTransformer toProject,
        Provider<Identity.Builder> provider,
        PatchSet.Factory toPatchSetFactory,
        ChangeData.Factory toChangeFactory) {
        // The flag is read once at construction and handed to the base class.
        super(cfg.isIgnoreInternalRefs());
        this.toDateTime = toDateTime;
        this.toRepository = toRepository;
        this.toProject = toProject;
        this.provider = provider;
        this.toPatchSetFactory = toPatchSetFactory;
        this.toChangeFactory = toChangeFactory;
    }

    @Override
    public Optional<EventTransformer.Event> apply(PatchSetCreatedEvent event) {
        // Each supplier on the event is unwrapped with get() here. An unresolved TeamForge project
        // becomes null through orElse(null), and the repository is null for a project missing from
        // the cache. The uploader Identity is built from a builder requested from the provider on
        // this call.
        PatchSetCreateEvent.Builder builder = new PatchSetCreateEvent.Builder()
                .withChange(toChangeFactory.create(event.change.get()))
                .withPatchSet(toPatchSetFactory.create(event.patchSet.get()))
                .withProject(toProject.apply(event.getProjectNameKey()).orElse(null))
                .withRepository(toRepository.apply(event.getProjectNameKey()))
                .withRef(event.refName)
                .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn))
                .withUploader(provider.get().withAccount(event.uploader.get()).build());
        // Always present; this method does not drop events.
        return Optional.of(builder.build());
    }
}
