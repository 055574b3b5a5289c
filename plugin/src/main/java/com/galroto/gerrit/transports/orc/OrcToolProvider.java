/*
 * Finds the project's tool named Gerrit through OrcRestApi and creates it when the listing has
 * none. Returns absent when either call yields no usable payload.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * The Gerrit ORC tool of a TeamForge project, created when the project has none.
 */
class OrcToolProvider {
    static final String TOOL_NAME = "Gerrit";
    static final String TOOL_TYPE = "gerrit";

    interface Factory {
        OrcToolProvider create(String projPath);
    }

    private final OrcRestApi api;
    private final String projPath;

    @Inject
    OrcToolProvider(OrcRestApi api, @Assisted String projPath) {
        this.api = api;
        this.projPath = projPath;
    }

    Optional<OrcTools.OrcTool> get() {
        Response<OrcTools> tools = api.getOrcTools(projPath);
        // A failed listing returns absent without attempting creation.
        if (!tools.payload().isPresent()) {
            return Optional.absent();
        }
        // A null tools list counts as empty.
        if (tools.payload().get().tools != null) {
            for (OrcTools.OrcTool tool : tools.payload().get().tools) {
                // Only the name is compared, so a tool named Gerrit is accepted whatever its type.
                if (TOOL_NAME.equals(tool.name)) {
                    return Optional.of(tool);
                }
            }
        }
        Response<OrcTools> created =
                api.createOrcTool(projPath, new OrcTools.OrcToolInput(TOOL_NAME, TOOL_TYPE));
        if (created.payload().isPresent() && created.payload().get().tools != null
                && !created.payload().get().tools.isEmpty()) {
            // The first tool in the creation response is taken as the new one.
            return Optional.of(created.payload().get().tools.get(0));
        }
        return Optional.absent();
    }
}
