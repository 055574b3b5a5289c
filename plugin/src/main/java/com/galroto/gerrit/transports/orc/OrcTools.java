/*
 * Mirrors the JSON list of a project's ORC tools, plus an immutable name-and-type input used when
 * creating a tool.
 */
package com.galroto.gerrit.transports.orc;

import java.util.List;

/**
 * The ORC tools of a TeamForge project: {"tools": [{"id", "name", "type"}]}.
 */
public class OrcTools {
    public List<OrcTool> tools;

    public static class OrcTool {
        public String id;
        public String name;
        public String type;
    }

    public static class OrcToolInput {
        public final String name;
        public final String type;

        public OrcToolInput(String name, String type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            // For the input that OrcToolProvider creates, this prints {name: Gerrit, type:
            // gerrit}.
            return String.format("{name: %s, type: %s}", name, type);
        }
    }
}
