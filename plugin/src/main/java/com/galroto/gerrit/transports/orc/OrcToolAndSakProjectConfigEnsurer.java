/*
 * Resolves the RabbitMQ config for a key in three steps. First it gets or creates the project's
 * Gerrit tool, then it gets or creates the source for the key's queue type under that tool, and
 * finally it turns that source into an OrcRabbitMqConfig. Each step calls ORC through a newly
 * created provider, and any missing result stops the chain with absent. The equality rules of the
 * two key classes decide how widely one cached config is shared.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Objects;

/**
 * Makes sure the TeamForge project has the Gerrit ORC tool and the source a queue type needs, and
 * gives the RabbitMQ config of that source.
 */
class OrcToolAndSakProjectConfigEnsurer {

    /**
     * Review messages of all repositories of a TeamForge project share one source, so the key is
     * the project and the queue type.
     */
    static class ProjectKey {
        /**
         * Read only through getProjectPath, so it must not be null when the key is hashed,
         * compared or printed.
         */
        final TeamForgeRepoMetaData meta;
        final String repo;
        final OrcEvent.QueueType type;

        ProjectKey(TeamForgeRepoMetaData meta, String repo, OrcEvent.QueueType type) {
            this.meta = meta;
            this.repo = repo;
            this.type = type;
        }

        @Override
        public int hashCode() {
            // repo is left out of the hash. As a result, review keys for different repositories of
            // one project are equal and share one cache entry, and the repo of whichever key
            // loaded first is the one passed on.
            return Objects.hash(meta.getProjectPath(), type);
        }

        @Override
        public boolean equals(Object obj) {
            // The class check keeps a ProjectKey and a ProjectRepositoryKey for the same project
            // and type apart.
            return obj != null && obj.getClass() == getClass()
                    && Objects.equals(meta.getProjectPath(), ((ProjectKey) obj).meta.getProjectPath())
                    && type == ((ProjectKey) obj).type;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("project", meta.getProjectPath())
                    .add("repo", repo).add("type", type).toString();
        }
    }

    /**
     * Git-push messages have a source per repository.
     */
    static class ProjectRepositoryKey extends ProjectKey {
        ProjectRepositoryKey(TeamForgeRepoMetaData meta, String repo, OrcEvent.QueueType type) {
            super(meta, repo, type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), repo);
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals has already checked the class, so the cast cannot fail. For example,
            // two git-push keys for one project but with repos a and b are not equal.
            return super.equals(obj) && Objects.equals(repo, ((ProjectKey) obj).repo);
        }
    }

    interface Factory {
        OrcToolAndSakProjectConfigEnsurer create(ProjectKey key);
    }

    private final OrcToolProvider.Factory toolProviderFactory;
    private final OrcReviewSourceProvider.Factory reviewSourceFactory;
    private final OrcGitPushSourceProvider.Factory gitPushSourceFactory;
    private final OrcSourceToRabbitMqConfigTransformer.Factory transformerFactory;
    private final ProjectKey key;

    @Inject
    OrcToolAndSakProjectConfigEnsurer(OrcToolProvider.Factory toolProviderFactory,
            OrcReviewSourceProvider.Factory reviewSourceFactory,
            OrcGitPushSourceProvider.Factory gitPushSourceFactory,
            OrcSourceToRabbitMqConfigTransformer.Factory transformerFactory,
            @Assisted ProjectKey key) {
        this.toolProviderFactory = toolProviderFactory;
        this.reviewSourceFactory = reviewSourceFactory;
        this.gitPushSourceFactory = gitPushSourceFactory;
        this.transformerFactory = transformerFactory;
        this.key = key;
    }

    Optional<OrcRabbitMqConfig> get() {
        String projPath = key.meta.getProjectPath();
        Optional<OrcTools.OrcTool> tool = toolProviderFactory.create(projPath).get();
        if (!tool.isPresent()) {
            return Optional.absent();
        }
        // REVIEW gets the review source, and every other queue type, including GIT_PUSH, gets the
        // git-push source.
        Optional<OrcSources.OrcSource> source = key.type == OrcEvent.QueueType.REVIEW
                ? reviewSourceFactory.create(projPath, tool.get().id, key.repo).get()
                : gitPushSourceFactory.create(projPath, tool.get().id, key.repo).get();
        if (!source.isPresent()) {
            return Optional.absent();
        }
        // The transformer receives the key's type and repo along with the source.
        return Optional.of(transformerFactory.create(key.type, key.repo).apply(source.get()));
    }
}
