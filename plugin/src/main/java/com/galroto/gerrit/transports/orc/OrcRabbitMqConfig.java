/*
 * Holds one immutable set of RabbitMQ connection settings for a queue type and project, built
 * through the nested Builder. Builder setters can be called in any order and any number of times.
 * build passes the builder's current values to a new config, so one builder can produce several
 * configs. Value equality over all seven fields lets equal configs collapse into one entry in
 * hash-based collections.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Where the messages of one ORC source go: the RabbitMQ server, its credentials and the source
 * association key.
 */
public class OrcRabbitMqConfig {
    public final OrcEvent.QueueType type;
    public final String projectName;
    public final String server;
    public final String user;
    public final String pass;
    public final String sak;
    public final String sourceId;

    private OrcRabbitMqConfig(Builder b) {
        this.type = b.type;
        this.projectName = b.projectName;
        this.server = b.server;
        this.user = b.user;
        this.pass = b.pass;
        this.sak = b.sak;
        this.sourceId = b.sourceId;
    }

    /**
     * Unset fields stay null, and build checks nothing, so a config can lack a server or
     * credentials.
     */
    public static class Builder {
        private OrcEvent.QueueType type;
        private String projectName;
        private String server;
        private String user;
        private String pass;
        private String sak;
        private String sourceId;

        public Builder withQueueType(OrcEvent.QueueType type) {
            this.type = type;
            return this;
        }

        public Builder withProjectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public Builder withServer(String server) {
            this.server = server;
            return this;
        }

        public Builder withUser(String user) {
            this.user = user;
            return this;
        }

        public Builder withPass(String pass) {
            this.pass = pass;
            return this;
        }

        public Builder withSak(String sak) {
            this.sak = sak;
            return this;
        }

        public Builder withSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public OrcRabbitMqConfig build() {
            return new OrcRabbitMqConfig(this);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields that equals compares, so equal configs always hash alike.
        return Objects.hash(type, projectName, server, user, pass, sak, sourceId);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null.
        if (!(obj instanceof OrcRabbitMqConfig)) {
            return false;
        }
        OrcRabbitMqConfig o = (OrcRabbitMqConfig) obj;
        // type is an enum, so an identity comparison is enough. Objects.equals treats two null
        // fields as equal.
        return type == o.type && Objects.equals(projectName, o.projectName)
                && Objects.equals(server, o.server) && Objects.equals(user, o.user)
                && Objects.equals(pass, o.pass) && Objects.equals(sak, o.sak)
                && Objects.equals(sourceId, o.sourceId);
    }

    @Override
    public String toString() {
        // pass and sak are left out of the text, so logging a config does not print them.
        return MoreObjects.toStringHelper(this).add("type", type).add("project", projectName)
                .add("server", server).add("user", user).add("source", sourceId).toString();
    }
}
