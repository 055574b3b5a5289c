/*
 * Finds or creates the project's review source under a given tool by delegating to
 * OrcSources.ensure with a fixed input.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * The review source of the project's Gerrit tool, created when it is missing.
 */
class OrcReviewSourceProvider {
    interface Factory {
        OrcReviewSourceProvider create(@Assisted("projPath") String projPath,
                @Assisted("toolId") String toolId, @Assisted("repo") String repo);
    }

    private final OrcRestApi api;
    private final String projPath;
    private final OrcSources.OrcSourceInput input;

    @Inject
    OrcReviewSourceProvider(OrcRestApi api, @Assisted("projPath") String projPath,
            @Assisted("toolId") String toolId, @Assisted("repo") String repo) {
        this.api = api;
        this.projPath = projPath;
        // Built once per provider from the tool id, the source type of the REVIEW queue and the
        // fixed name "Gerrit Review". An existing source must match both this type and this name.
        this.input = new OrcSources.OrcSourceInput(toolId,
                OrcEvent.QueueType.REVIEW.getSourceType(), "Gerrit Review");
    }

    Optional<OrcSources.OrcSource> get() {
        // Each call queries ORC again, and nothing is remembered between calls.
        return OrcSources.ensure(api, projPath, input);
    }
}
