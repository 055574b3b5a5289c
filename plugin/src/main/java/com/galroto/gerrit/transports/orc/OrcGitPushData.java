/*
 * Data object for a git-push ORC message, filled through the chained setters of Builder. Action
 * names what a ref update did and supplies the status word used in descriptions. Operation pairs
 * an action with the optional before and head ids, and withOperation flattens it into three plain
 * fields. The fields are private and have no getters; any field the builder never sets stays null.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;

/**
 * The custom data of a git-push message on the orchestrate.custom queue.
 */
public class OrcGitPushData implements OrcData {
    /**
     * Set from the schema's id by withSchema; null unless that is called.
     */
    private String schemaId;
    private Status status;
    private String eventTime;
    private String remoteId;
    private String createdBy;
    private String server;
    private RepositoryData repository;
    private Link linkTo;
    /**
     * Holds the lower-cased Action name, such as fast_forward, not the status word.
     */
    private String operation;
    private String before;
    private String head;
    private String size;
    private String distinctSize;
    private String description;
    private List<String> associatedRemoteId;

    /**
     * The constant's lower-cased name fills the operation field, e.g. FAST_FORWARD gives
     * fast_forward; the status word, "updated" here, goes into descriptions.
     */
    public enum Action {
        CREATE("created"), DELETE("deleted"), FAST_FORWARD("updated"), REWRITE("rewritten"),
        REWIND("rewound");

        private final String status;

        Action(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * A type and reason pair that is fixed once constructed.
     */
    public static class Status {
        private final String type;
        private final String reason;

        public Status(String type, String reason) {
            this.type = type;
            this.reason = reason;
        }
    }

    /**
     * before is absent for CREATE and head is absent for DELETE, as GitPushOperationProvider
     * builds them.
     */
    public static class Operation {
        public final Action action;
        public final Optional<String> before;
        public final Optional<String> head;

        public Operation(Action action, Optional<String> before, Optional<String> head) {
            this.action = action;
            this.before = before;
            this.head = head;
        }
    }

    /**
     * Holds the repository's TeamForge id and path and its Gerrit project name.
     */
    private static class RepositoryData {
        private String id;
        private String name;
        private String path;
    }

    private static class Link {
        private String url;
        private String name;
    }

    public static class Builder {
        /**
         * The builder writes into this one instance and build() returns that same object, so
         * calling a setter after build() changes the data already built.
         */
        private final OrcGitPushData data = new OrcGitPushData();

        public Builder withSchema(OrcSchema schema) {
            data.schemaId = schema.id;
            return this;
        }

        public Builder withStatus(Status status) {
            data.status = status;
            return this;
        }

        public Builder withEventTime(String eventTime) {
            data.eventTime = eventTime;
            return this;
        }

        public Builder withRemoteId(String remoteId) {
            data.remoteId = remoteId;
            return this;
        }

        public Builder withCreatedBy(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent e) {
            // Prefers the pusher's email; a null or empty email falls back to the username.
            data.createdBy = Strings.isNullOrEmpty(e.email) ? e.username : e.email;
            return this;
        }

        public Builder withServer(String server) {
            data.server = server;
            return this;
        }

        /**
         * Always builds a new repository object, replacing any set before.
         */
        public Builder withRepository(Optional<TeamForgeRepoMetaData> meta,
                GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent e) {
            RepositoryData repo = new RepositoryData();
            // The Gerrit project name is always set; the id and path stay null when there is no
            // TeamForge metadata.
            repo.name = e.project;
            if (meta.isPresent()) {
                repo.id = meta.get().getRepoId();
                repo.path = meta.get().getPath();
            }
            data.repository = repo;
            return this;
        }

        /**
         * Expects at least two elements, the URL first and the name second; a shorter array throws
         * ArrayIndexOutOfBoundsException.
         */
        public Builder withLinkTo(String[] link) {
            Link linkTo = new Link();
            linkTo.url = link[0];
            linkTo.name = link[1];
            data.linkTo = linkTo;
            return this;
        }

        public Builder withOperation(Operation operation) {
            // toLowerCase uses the default locale here, so the value follows the JVM's locale
            // rules.
            data.operation = operation.action.name().toLowerCase();
            // An absent id becomes a null field, so a create has no before and a delete has no
            // head.
            data.before = operation.before.orNull();
            data.head = operation.head.orNull();
            return this;
        }

        public Builder withSize(String size) {
            data.size = size;
            return this;
        }

        public Builder withDistinctSize(String distinctSize) {
            data.distinctSize = distinctSize;
            return this;
        }

        public Builder withDescription(String description) {
            data.description = description;
            return this;
        }

        public Builder withAssociatedRemoteId(List<String> ids) {
            // The list is stored as given, not copied, so later changes to it show up in the data.
            data.associatedRemoteId = ids;
            return this;
        }

        public OrcGitPushData build() {
            return data;
        }
    }

    @Override
    public String getDataDescription() {
        // For example, remote id r1 with a fast-forward gives "git-push r1 (fast_forward)"; a
        // field that was never set prints as null.
        return String.format("git-push %s (%s)", remoteId, operation);
    }
}
