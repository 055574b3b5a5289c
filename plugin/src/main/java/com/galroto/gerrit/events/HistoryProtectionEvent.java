/*
 * Gerrit ref event describing a delete, rewrite or permanent delete of a protected branch,
 * carrying the project, both refs, commit ids and the acting account. Instances come only from the
 * Builder. Outside callers give the Builder an IdentifiedUser, while clone sets a raw account id
 * and username. clone takes an event whose class has the same name but may come from another class
 * loader. It reads each field by reflection and feeds the values into a fresh Builder, so the
 * caller gets either an instance of this loader's class or absent.
 */
package com.galroto.gerrit.events;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefEvent;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryProtectionEvent extends RefEvent {

    private static final Logger LOG = LoggerFactory
            .getLogger(HistoryProtectionEvent.class);

    public static final String TYPE = "history-protection";

    /**
     * Any event whose class name differs is returned as absent right away. Otherwise every field
     * is copied one by one into a new Builder.
     */
    public static Optional<HistoryProtectionEvent> clone(Event src) {
        if (!HistoryProtectionEvent.class.getName().equals(src.getClass().getName())) {
            return Optional.absent();
        }

        Builder builder = new Builder();
        try {
            builder
                .withProject(getFieldValue("project", src))
                .withOperation(Operation.valueOf(getFieldValue("operation", src).toString()))
                .withHpRef(getFieldValue("hpRef", src))
                .withRef(getFieldValue("ref", src))
                .withHpSha1(getFieldValue("hpSha1", src))
                .withNewSha1(getFieldValue("newSha1", src))
                .withUser(getFieldValue("user", src))
                .withUsername(getFieldValue("username", src));
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException | NullPointerException e) {
            // Any reflection failure, missing field or bad value is logged and reported as absent
            // rather than thrown to the caller.
            LOG.error("Copying event from different class loader failed", e);
            return Optional.absent();
        }
        return Optional.of(builder.build());
    }

    /**
     * getDeclaredField finds only fields declared directly on the event's runtime class, not
     * inherited ones. The cast to T is unchecked, so a type mismatch surfaces only where the value
     * is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getFieldValue(String fieldName, Event event) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = event.getClass().getDeclaredField(fieldName);
        return (T) field.get(event);
    }

    /**
     * Mutable collector for the event's values. Any value never set stays null in the built event.
     */
    public static class Builder {
        private String project;
        private Operation operation;
        private String hpRef;
        private String ref;
        private String hpSha1;
        private String newSha1;
        private Account.Id user;
        private String username;

        private IdentifiedUser identifiedUser;

        public HistoryProtectionEvent build() {
            // A set IdentifiedUser overrides any account id and username set directly, so both
            // values come from the same user.
            if (identifiedUser != null) {
                return new HistoryProtectionEvent(project, operation, hpRef, ref, hpSha1, newSha1, identifiedUser.getAccountId(), identifiedUser.getUserName());
            } else {
                return new HistoryProtectionEvent(project, operation, hpRef, ref, hpSha1, newSha1, user, username);
            }
        }

        public Builder withProject(String project) {
            this.project = project;
            return this;
        }

        public Builder withOperation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public Builder withHpRef(String hpRef) {
            this.hpRef = hpRef;
            return this;
        }

        public Builder withRef(String ref) {
            this.ref = ref;
            return this;
        }

        public Builder withHpSha1(String hpSha1) {
            this.hpSha1 = hpSha1;
            return this;
        }

        public Builder withNewSha1(String newSha1) {
            this.newSha1 = newSha1;
            return this;
        }

        public Builder withIdentifiedUser(IdentifiedUser user) {
            this.identifiedUser = user;
            return this;
        }

        /**
         * Private, so only clone can set a raw account id and username.
         */
        private Builder withUser(Account.Id user) {
            this.user = user;
            return this;
        }

        private Builder withUsername(String username) {
            this.username = username;
            return this;
        }
    }

    public enum Operation {
        DELETE, REWRITE, PERMANENT_DELETE
    }

    public final String project;
    public final Operation operation;
    public final String hpRef;
    public final String ref;
    public final String hpSha1;
    public final String newSha1;
    public final String username;
    public final Account.Id user;

    /**
     * Private so that events are created only through the Builder. TYPE fixes the event type for
     * every instance.
     */
    private HistoryProtectionEvent(String project, Operation operation, String hpRef, String ref, String hpSha1, String newSha1, Account.Id user, String username) {
        super(TYPE);
        this.project = project;
        this.operation = operation;
        this.ref = ref;
        this.hpSha1 = hpSha1;
        this.newSha1 = newSha1;
        this.hpRef = hpRef;
        this.user = user;
        this.username = username;
    }

    @Override
    public String getRefName() {
        return ref;
    }

    @Override
    public Project.NameKey getProjectNameKey() {
        // Builds a new name key from the stored project string on each call.
        return new Project.NameKey(project);
    }
}
