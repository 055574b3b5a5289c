/*
 * Holds the input for one repository's commit source. On get(), OrcSources.ensure finds or creates
 * that source under the project path.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * The commit source of one repository, created when it is missing.
 */
class OrcCommitSourceProvider {
    /**
     * The assisted names tell the three String arguments apart, which Guice could not do by type
     * alone.
     */
    interface Factory {
        OrcCommitSourceProvider create(@Assisted("projPath") String projPath,
                @Assisted("toolId") String toolId, @Assisted("repo") String repo);
    }

    private final OrcRestApi api;
    private final String projPath;
    private final OrcSources.OrcSourceInput input;

    @Inject
    OrcCommitSourceProvider(OrcRestApi api, @Assisted("projPath") String projPath,
            @Assisted("toolId") String toolId, @Assisted("repo") String repo) {
        this.api = api;
        this.projPath = projPath;
        // Uses source type "Commit" and a name built from the repository, e.g. "alpha-repo
        // commits" for alpha-repo.
        this.input = new OrcSources.OrcSourceInput(toolId, "Commit", repo + " commits");
    }

    Optional<OrcSources.OrcSource> get() {
        // Every call goes to ORC; caching is left to OrcCommitSourceCache.
        return OrcSources.ensure(api, projPath, input);
    }
}
