/*
 * Outgoing topic-changed event that adds the account that changed the topic and the previous topic
 * to the shared change fields. The Builder gathers values through chained setters, taking ref,
 * timestamp, patch set, change, repository and project from ChangeBuilder. build then passes
 * everything to the private constructor, which fixes the type to TYPE.
 */
package com.galroto.gerrit.webhooks.teamforge;

public class TopicChangeEvent extends ChangeEvent {

    public static final String TYPE = "topic-changed";

    public final Identity changer;
    public final String oldTopic;

    static class Builder extends ChangeBuilder<Builder> {

        private String oldTopic;
        private Identity changer;

        TopicChangeEvent build() {
            // Fields that were never set stay null. TopicChangeEventTransformer never sets a patch
            // set, for example, so patchSet is null in its events.
            return new TopicChangeEvent(ref, eventCreatedOn, changer, oldTopic, patchSet, change, repository, project);
        }

        Builder withChanger(final Identity changer) {
            this.changer = changer;
            return this;
        }

        Builder withOldTopic(final String oldTopic) {
            this.oldTopic = oldTopic;
            return this;
        }

    }

    private TopicChangeEvent(final String ref, final String eventCreatedOn, final Identity changer, final String oldTopic,
                             final PatchSet patchSet, final ChangeData change, final Repository repository,
                             final TeamForgeProject project) {
        super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);

        this.changer = changer;
        this.oldTopic = oldTopic;
    }

}
