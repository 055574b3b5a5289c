/*
 * Immutable value with public final fields, filled through the nested Builder's chained setters
 * and fixed by build. The composer uses action to choose a template and the string fields as
 * template values. The from field is carried along but never put into the template context.
 */
package com.galroto.gerrit.template.hp;

import com.google.gerrit.reviewdb.client.Account;

/**
 * What a history protection notification tells: who did what to which branch of which project.
 */
public class HistoryGuardEmailData {

    /**
     * Each constant needs a template named after it, because FileNameProvider builds the file name
     * from name().
     */
    public enum Action {
        DELETE_PROTECTION, REWRITE_PROTECTION, PERMANENT_DELETE
    }

    public final Account.Id from;
    public final String projectName;
    public final String userName;
    public final String branchName;
    public final String oldRev;
    public final String newRev;
    public final Action action;

    /**
     * The builder's fields are copied once, so later builder changes leave a built instance
     * untouched and the builder can be reused.
     */
    private HistoryGuardEmailData(Builder builder) {
        this.from = builder.from;
        this.projectName = builder.projectName;
        this.userName = builder.userName;
        this.branchName = builder.branchName;
        this.oldRev = builder.oldRev;
        this.newRev = builder.newRev;
        this.action = builder.action;
    }

    public static class Builder {
        private Account.Id from;
        private String projectName;
        private String userName;
        private String branchName;
        private String oldRev;
        private String newRev;
        private Action action;

        public Builder from(Account.Id from) {
            this.from = from;
            return this;
        }

        public Builder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder branchName(String branchName) {
            this.branchName = branchName;
            return this;
        }

        public Builder oldRev(String oldRev) {
            this.oldRev = oldRev;
            return this;
        }

        public Builder newRev(String newRev) {
            this.newRev = newRev;
            return this;
        }

        public Builder action(Action action) {
            this.action = action;
            return this;
        }

        /**
         * No field is checked; anything not set stays null.
         */
        public HistoryGuardEmailData build() {
            return new HistoryGuardEmailData(this);
        }
    }
}
