/*
 * Turns Gerrit project events into JSON webhook requests for TeamForge. Each event's type string
 * selects a transformer from a fixed map, and unmapped types fall back to EventTransformer.NO_OP.
 * shouldProcess consults that transformer's ignore check before the base class's own checks.
 * doProcess serializes the transformed event to snake_case JSON and adds headers derived from it.
 * Every transformer is wrapped so that a failure is logged and becomes an empty result, and no
 * request is sent.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.server.events.ProjectEvent;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.webhooks.EventProcessor;
import com.googlesource.gerrit.plugins.webhooks.RemoteConfig;
import com.googlesource.gerrit.plugins.webhooks.processors.AbstractEventProcessor;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class TeamForgeEventProcessor extends AbstractEventProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeEventProcessor.class);
    private static final Gson GSON = new GsonBuilder() //
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES) //
            .disableHtmlEscaping() //
            .create();

    /**
     * Keys are Gerrit event type strings as returned by getType(); each value adapts a typed
     * transformer to accept any ProjectEvent.
     */
    private final Map<String, EventTransformer<ProjectEvent>> supported;
    private final HeadersProvider headers;

    @Inject
    protected TeamForgeEventProcessor(
            final PushEventTransformer toRefUpdated,
            final PatchSetCreateEventTransformer toPatchsetCreated,
            final ChangeMergeEventTransformer toChangeMerged,
            final ChangeAbandonEventTransformer toChangeAbandoned,
            final ChangeRestoreEventTransformer toChangeRestored,
            final CommentAddEventTransformer toCommentAdded,
            final DraftPublishEventTransformer toDraftPublished,
            final ReviewerAddEventTransformer toReviewerAdded,
            final ReviewerDeleteEventTransformer toReviewerDeleted,
            final TopicChangeEventTransformer toTopicChanged,
            final HeadersProvider headers) {
        this.headers = headers;
        // Guava's ImmutableMap builder rejects duplicate keys at build time, so each type string
        // can map to only one transformer.
        this.supported = ImmutableMap.<String, EventTransformer<ProjectEvent>> builder()//
                .put("ref-updated", new DelegatingTransformer<>(toRefUpdated))//
                .put("patchset-created", new DelegatingTransformer<>(toPatchsetCreated))//
                .put("change-merged", new DelegatingTransformer<>(toChangeMerged))//
                .put("change-abandoned", new DelegatingTransformer<>(toChangeAbandoned))//
                .put("change-restored", new DelegatingTransformer<>(toChangeRestored))//
                .put("comment-added", new DelegatingTransformer<>(toCommentAdded))//
                .put("draft-published", new DelegatingTransformer<>(toDraftPublished))//
                .put("reviewer-added", new DelegatingTransformer<>(toReviewerAdded))//
                .put("reviewer-deleted", new DelegatingTransformer<>(toReviewerDeleted))//
                .put("topic-changed", new DelegatingTransformer<>(toTopicChanged))//
                .build();
    }

    @Override
    public boolean shouldProcess(final ProjectEvent event, final RemoteConfig remote) {
        // The && short-circuits, so the base class's checks run only when the transformer does not
        // ignore the event.
        EventTransformer<ProjectEvent> transformer = Optional.ofNullable(supported.get(event.getType())).orElse(EventTransformer.NO_OP);
        return !transformer.ignore(event) && super.shouldProcess(event, remote);
    }

    @Override
    protected Optional<EventProcessor.Request> doProcess(final ProjectEvent event, final RemoteConfig remote) {

        // The lookup is repeated here because doProcess receives only the event and remote, not
        // the transformer chosen in shouldProcess.
        final EventTransformer<ProjectEvent> transformer = Optional.ofNullable(supported.get(event.getType())).orElse(EventTransformer.NO_OP);
        final Optional<? extends EventTransformer.Event> tfEvent = transformer.apply(event);

        if (tfEvent.isPresent()) {
            // Headers are computed from the transformed TeamForge event, not from the original
            // Gerrit event.
            return Optional.of(new EventProcessor.Request(GSON.toJson(tfEvent.get()), headers.get(tfEvent.get())));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The unchecked casts depend on the map pairing each type key with the transformer for that
     * Gerrit event class.
     */
    private static class DelegatingTransformer<T extends ProjectEvent, U extends EventTransformer<T>> implements EventTransformer<ProjectEvent> {

        private final U transformer;

        DelegatingTransformer(final U transformer) {
            this.transformer = transformer;
        }

        @Override
        public boolean ignore(final ProjectEvent event) {
            // Unlike apply, this call has no catch, so any exception from ignore reaches the
            // caller of shouldProcess.
            return transformer.ignore((T) event);
        }

        @Override
        public Optional<EventTransformer.Event> apply(final ProjectEvent event) {
            try {
                return transformer.apply((T) event);
            } catch (final Exception e) {
                LOG.error("Processing event {} for project {} failed!", event.getType(), event.getProjectNameKey(), e);
                return Optional.empty();
            }
        }

    }

}
