/*
 * Holds the id, version and description of an ORC data schema, plus a separate immutable input
 * form for describing one.
 */
package com.galroto.gerrit.transports.orc;

/**
 * An ORC data schema; git-push messages name the one they follow.
 */
public class OrcSchema {
    public String id;
    public String version;
    public String description;

    public static class OrcSchemaInput {
        public final String id;
        public final String version;
        public final String description;

        public OrcSchemaInput(String id, String version, String description) {
            this.id = id;
            this.version = version;
            this.description = description;
        }

        @Override
        public String toString() {
            // Leaves out the description and prints only id and version.
            return String.format("{id: %s, version: %s}", id, version);
        }
    }
}
