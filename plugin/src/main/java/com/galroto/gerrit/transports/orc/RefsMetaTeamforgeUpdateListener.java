/*
 * Receives every ref update that Gerrit reports. For refs/meta/teamforge, and no other ref, it
 * passes the updated project's name to the repository config cache's invalidate.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * A change of a project's refs/meta/teamforge may change its ORC settings: its cached RabbitMQ
 * configs are dropped.
 */
@Singleton
class RefsMetaTeamforgeUpdateListener implements GitReferenceUpdatedListener {
    private static final String REFS_META_TEAMFORGE = "refs/meta/teamforge";

    private final OrcRabbitMqRepositoryConfigCache configCache;

    @Inject
    RefsMetaTeamforgeUpdateListener(OrcRabbitMqRepositoryConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public void onGitReferenceUpdated(Event event) {
        // This is an exact string match, so every other ref, branches and change refs included, is
        // ignored.
        if (REFS_META_TEAMFORGE.equals(event.getRefName())) {
            configCache.invalidate(event.getProjectName());
        }
    }
}
