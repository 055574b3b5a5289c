/*
 * Holds notification settings as a collection of entries keyed by id, each with on/off flags for
 * ref updates, history protection and project configuration. Entries are mutable beans, and the
 * outer class only wraps the collection it is given.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

public class TeamForgeNotifyConfig {
    /**
     * All flags start false. Identity rests on the id alone, so equals and hashCode ignore the
     * flags, and a set keeps one entry per id.
     */
    public static class Config {
        private boolean refUpdates;
        private boolean historyProtection;
        private boolean projectConfig;

        private final String id;

        public Config(String id) {
            // A null id fails here with a NullPointerException rather than later, in hashCode or
            // equals.
            this.id = Preconditions.checkNotNull(id);
        }

        public String getId() {
            return id;
        }

        public boolean isRefUpdates() {
            return refUpdates;
        }

        public void setRefUpdates(boolean review) {
            this.refUpdates = review;
        }

        public boolean isHistoryProtection() {
            return historyProtection;
        }

        public void setHistoryProtection(boolean historyProtection) {
            this.historyProtection = historyProtection;
        }

        public boolean isProjectConfig() {
            return projectConfig;
        }

        public void setProjectConfig(boolean projectConfig) {
            this.projectConfig = projectConfig;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Config && Objects.equals(id, ((Config) obj).id);
        }
    }

    /**
     * Stored as given, so later changes the caller makes to the collection show through
     * getConfiguration.
     */
    private final Collection<Config> config;

    public TeamForgeNotifyConfig(Collection<Config> config) {
        this.config = config;
    }

    public Collection<Config> getConfiguration() {
        return config;
    }
}
