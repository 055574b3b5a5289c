/*
 * Mirrors the JSON of ORC sources and offers ensure, which looks up a tool's source and creates
 * one when no match exists. Lookup and creation are two REST calls through OrcRestApi. The result
 * is absent when either step yields no usable payload.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The ORC sources of a project or tool: {"sources": [...]}. A source names the RabbitMQ server
 * and credentials its messages go to, and the association key they carry.
 */
public class OrcSources {
    public List<OrcSource> sources;

    public static class OrcSource {
        public String id;
        public String toolId;
        public String sourceType;
        public String name;
        public String queueServer;
        public String queueUsername;
        public String queuePassword;
        public String sourceAssociationKey;
    }

    public static class OrcSourceInput {
        public final String toolId;
        public final String sourceType;
        public final String name;

        public OrcSourceInput(String toolId, String sourceType, String name) {
            this.toolId = toolId;
            this.sourceType = sourceType;
            this.name = name;
        }

        @Override
        public String toString() {
            return String.format("{tool: %s, type: %s, name: %s}", toolId, sourceType, name);
        }
    }

    /**
     * The tool's source of the input's type and name, created when there is none.
     */
    static Optional<OrcSource> ensure(OrcRestApi api, String projPath, OrcSourceInput input) {
        Response<OrcSources> existing = api.getOrcSourcesForTool(projPath, input.toolId);
        // A failed listing returns absent without trying to create anything, so a source is never
        // created when the existing ones could not be read.
        if (!existing.payload().isPresent()) {
            return Optional.absent();
        }
        // A null sources list counts as empty and leads to creation.
        if (existing.payload().get().sources != null) {
            for (OrcSource source : existing.payload().get().sources) {
                // Both source type and name must match. input.sourceType and input.name must be
                // non-null, because equals is called on them.
                if (input.sourceType.equals(source.sourceType) && input.name.equals(source.name)) {
                    return Optional.of(source);
                }
            }
        }
        Response<OrcSources> created = api.createOrcSource(projPath, input);
        if (created.payload().isPresent() && created.payload().get().sources != null
                && !created.payload().get().sources.isEmpty()) {
            // Only the first source in the creation response is used.
            return Optional.of(created.payload().get().sources.get(0));
        }
        return Optional.absent();
    }
}
