/*
 * Event payload for a newly created patch set: the shared change fields plus the uploader, tagged
 * with the type string patchset-created.
 */
package com.galroto.gerrit.webhooks.teamforge;

class PatchSetCreateEvent extends ChangeEvent {

    public static final String TYPE = "patchset-created";

    public final Identity uploader;

    static class Builder extends ChangeBuilder<Builder> {
        private Identity uploader;

        /**
         * Builder fields that were never set, the uploader included, are passed on as null without
         * any check.
         */
        PatchSetCreateEvent build() {
            return new PatchSetCreateEvent(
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

    private PatchSetCreateEvent(
            String ref,
            String eventCreatedOn,
            Identity uploader,
            PatchSet patchSet,
            ChangeData change,
            Repository repository,
            TeamForgeProject project) {
        // TYPE is fixed here, so every instance reports patchset-created regardless of builder
        // input.
        super(TYPE, repository, project, ref, eventCreatedOn, patchSet, change);
        this.uploader = uploader;
    }
}
