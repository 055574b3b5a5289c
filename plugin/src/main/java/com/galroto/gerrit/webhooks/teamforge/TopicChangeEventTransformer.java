/*
 * Converts a Gerrit topic-changed event into a TopicChangeEvent. The change and changer account
 * are read from the event and converted by the injected factory and identity builder. The project
 * name is resolved to a TeamForge project, which becomes null when the lookup is empty, and to a
 * repository. The timestamp is formatted, and the ref and old topic are copied unchanged. No patch
 * set is supplied, so it stays null in the output. Like the other change transformers, it hands
 * the ignore-internal-refs setting to the base class.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.TopicChangedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

class TopicChangeEventTransformer extends AbstractChangeEventTransformer<TopicChangedEvent> {

    private final DateTimeTransformer toDateTime;
    private final RepositoryTransformer toRepository;
    private final TeamForgeProjectTransformer toProject;
    private final Provider<Identity.Builder> provider;
    private final ChangeData.Factory toChangeFactory;

    @Inject
    protected TopicChangeEventTransformer(final TeamForgeConfiguration cfg,
            final DateTimeTransformer toDateTime,
            final RepositoryTransformer toRepository,
            final TeamForgeProjectTransformer toProject,
            final Provider<Identity.Builder> provider,
            final ChangeData.Factory toChangeFactory) {
        // The configuration flag is the only part of the configuration this class uses.
        super(cfg.isIgnoreInternalRefs());
        this.toDateTime = toDateTime;
        this.toRepository = toRepository;
        this.toProject = toProject;
        this.provider = provider;
        this.toChangeFactory = toChangeFactory;
    }

    @Override
    public Optional<EventTransformer.Event> apply(final TopicChangedEvent event) {

        // A fresh Identity.Builder is taken from the provider for each event rather than held in a
        // field, and the changer account is set on it before building.
        final TopicChangeEvent.Builder builder = new TopicChangeEvent.Builder() //
                .withChange(toChangeFactory.create(event.change.get())) //
                .withProject(toProject.apply(event.getProjectNameKey()).orElse(null)) //
                .withRepository(toRepository.apply(event.getProjectNameKey())) //
                .withRef(event.refName) //
                .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn)) //
                .withOldTopic(event.oldTopic) //
                .withChanger(provider.get().withAccount(event.changer.get()).build());

        // The result is always present. Exceptions from the lookups propagate to the processor's
        // wrapper, which logs them and sends no request.
        return Optional.of(builder.build());
    }
}
