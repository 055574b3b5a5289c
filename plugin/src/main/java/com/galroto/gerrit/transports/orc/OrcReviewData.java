/*
 * Accumulates the fields of one review message through Builder and describes itself by remote id
 * and status. The nested Status, File and Reviewer types are fixed value holders without getters,
 * and only Reviewer defines value equality. All fields stay null until they are set, and nothing
 * checks which ones were given.
 */
package com.galroto.gerrit.transports.orc;

import java.util.List;
import java.util.Objects;

/**
 * The request data of a review message on the orchestrate.reviews queue.
 */
public class OrcReviewData implements OrcData {
    private String eventTime;
    private Status status;
    private String createdBy;
    private String remoteId;
    private String link;
    private String summary;
    private String description;
    private List<File> files;
    private List<Reviewer> reviewers;

    /**
     * A status kind together with a free-text reason. getDataDescription prints the lower-case
     * enum constant names as they are.
     */
    public static class Status {
        public enum StatusType {
            open, discarded, submitted
        }

        private final StatusType type;
        private final String reason;

        public Status(StatusType type, String reason) {
            this.type = type;
            this.reason = reason;
        }
    }

    public static class File {
        private final String revision;
        private final String path;
        private final String repoUrl;

        public File(String revision, String path, String repoUrl) {
            this.revision = revision;
            this.path = path;
            this.repoUrl = repoUrl;
        }
    }

    public static class Reviewer {
        private final String email;
        private final String link;

        public Reviewer(String email, String link) {
            this.email = email;
            this.link = link;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares.
            return Objects.hash(email, link);
        }

        @Override
        public boolean equals(Object obj) {
            // Two reviewers are equal when both email and link match, nulls included, so a
            // reviewer listed twice with the same pair becomes one element in a set.
            return obj instanceof Reviewer && Objects.equals(email, ((Reviewer) obj).email)
                    && Objects.equals(link, ((Reviewer) obj).link);
        }
    }

    public static class Builder {
        /**
         * Each builder creates one instance and build hands out that instance. Every build call
         * therefore returns the same object, and later with* calls still change it.
         */
        private final OrcReviewData data = new OrcReviewData();

        public Builder withEventTime(String eventTime) {
            data.eventTime = eventTime;
            return this;
        }

        public Builder withStatus(Status status) {
            data.status = status;
            return this;
        }

        public Builder withCreatedBy(String createdBy) {
            data.createdBy = createdBy;
            return this;
        }

        public Builder withRemoteId(String remoteId) {
            data.remoteId = remoteId;
            return this;
        }

        public Builder withLink(String link) {
            data.link = link;
            return this;
        }

        public Builder withSummary(String summary) {
            data.summary = summary;
            return this;
        }

        public Builder withDscription(String description) {
            data.description = description;
            return this;
        }

        /**
         * The list is stored as given, not copied, so later changes the caller makes to it show
         * through.
         */
        public Builder withFiles(List<File> files) {
            data.files = files;
            return this;
        }

        public Builder withReviewers(List<Reviewer> reviewers) {
            data.reviewers = reviewers;
            return this;
        }

        public OrcReviewData build() {
            return data;
        }
    }

    @Override
    public String getDataDescription() {
        // Requires status to be set, because its type and reason are read directly. For example,
        // remote id 42 with status open and reason "new" gives "review 42 (open: new)".
        return String.format("review %s (%s: %s)", remoteId, status.type, status.reason);
    }
}
