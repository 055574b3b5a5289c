/*
 * Event payload for a published draft: the shared change fields plus the uploader, tagged with the
 * type string draft-published.
 */
package com.galroto.gerrit.webhooks.teamforge;

class DraftPublishEvent extends ChangeEvent {

    public static final String TYPE = "draft-published";

    public final Identity uploader;

    static class Builder extends ChangeBuilder<Builder> {
        private Identity uploader;

        /**
         * Builder fields that were never set are passed on as null; build performs no checks.
         */
        DraftPublishEvent build() {
            return new DraftPublishEvent(
                    ref,
                    eventCreatedOn,
                    uploader,
                    patchSet,
                    change,
                    repository,
                    project);
        }

        Builder withUploader(Identity uploader) {
            this.uploader = uploader;
            return this;
        }
    }

    private DraftPublishEvent(
            String ref,
            String eventCreatedOn,
            Identity uploader,
            PatchSet patchSet,
            ChangeData change,
            Repository repository,
            TeamForgeProject project) {
        // TYPE is fixed here, so every instance reports draft-published however it was built.
        super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
        this.uploader = uploader;
    }
}
