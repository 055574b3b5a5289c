/*
 * Hands parent-repository setup to a DroppingExecutor instead of running it on the caller's
 * thread. configure packs its arguments into a params object and enqueues it. The executor then
 * uses the nested factory adapter, which delegates to the assisted-inject factory, to turn the
 * params into an ExecutionService. That service's doRun calls
 * ParentRepositoryConfigurator.configure with the stored values. Params compare by value, using
 * the project name key rather than the Project object.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.concurrency.DroppingExecutor;
import com.galroto.gerrit.concurrency.ExecutionService;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;

import java.util.Objects;

@Singleton
public class ParentRepositoryConfiguratorExecutor {
    private final DroppingExecutor<ParentRepositoryConfigurationParams> executor;

    @Inject
    ParentRepositoryConfiguratorExecutor(DroppingExecutor.Factory<ParentRepositoryConfigurationParams> executorFactory,
                                         ParentRepositoryConifgurationExecutorFactory factory) {
        // The executor is built once here, and all later configure calls share it.
        executor = executorFactory.create(factory);
    }

    void configure(Project gerritProject, Project.NameKey parentProject, Optional<String> projectPath, String tfProjectId) {
        ParentRepositoryConfigurationParams params = new ParentRepositoryConfigurationParams(
            gerritProject, parentProject, projectPath, tfProjectId);
        executor.enqueue(params);
    }

    public static class ParentRepositoryConfigurationParams implements DroppingExecutor.Params {
        final String tfProjectId;
        final Project gerritProject;
        final Project.NameKey parentProject;
        final Optional<String> projectPath;

        ParentRepositoryConfigurationParams(Project gerritProject, Project.NameKey parentProject, Optional<String> projectPath, String tfProjectId) {
            this.gerritProject = gerritProject;
            this.parentProject = parentProject;
            this.projectPath = projectPath;
            this.tfProjectId = tfProjectId;
        }

        @Override
        public int hashCode() {
            // Uses the name key rather than the Project object, matching equals. It calls
            // gerritProject.getNameKey(), so params need a non-null gerritProject to be hashed.
            return Objects.hash(tfProjectId, gerritProject.getNameKey(), parentProject, projectPath);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof ParentRepositoryConfigurationParams) {
                ParentRepositoryConfigurationParams o = (ParentRepositoryConfigurationParams) obj;

                // Two params with the same id, parent, path and project name are equal even when
                // they hold different Project instances. If either gerritProject is null, the
                // result is false, even when both are null.
                return Objects.equals(tfProjectId, o.tfProjectId)
                    && Objects.equals(parentProject, o.parentProject)
                    && Objects.equals(projectPath, o.projectPath)
                    && gerritProject != null
                    && o.gerritProject != null
                    && Objects.equals(gerritProject.getNameKey(), o.gerritProject.getNameKey());
            }
            return false;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("gerritProject", gerritProject)
                .add("parentProject", parentProject)
                .add("projectPath", projectPath)
                .add("tfProjId", tfProjectId)
                .toString();
        }
    }

    /**
     * Adapts the executor's factory interface to the assisted-inject Factory, so the executor can
     * build a service from params alone.
     */
    static class ParentRepositoryConifgurationExecutorFactory implements DroppingExecutor.ExecutorFactory<ParentRepositoryConfigurationParams> {
        private final ParentRepositoryConfigurationExecutor.Factory factory;

        @Inject
        ParentRepositoryConifgurationExecutorFactory(ParentRepositoryConfigurationExecutor.Factory factory) {
            this.factory = factory;
        }

        @Override
        public ExecutionService create(ParentRepositoryConfigurationParams params) {
            return factory.create(params);
        }
    }

    /**
     * One run of the parent-repository setup for one params object.
     */
    public static class ParentRepositoryConfigurationExecutor extends ExecutionService {
        private final ParentRepositoryConfigurator configurator;
        private final ParentRepositoryConfigurationParams params;

        @Inject
        ParentRepositoryConfigurationExecutor(ParentRepositoryConfigurator configurator,
                                              @Assisted ParentRepositoryConfigurationParams params) {
            this.params = params;
            this.configurator = configurator;
        }

        @Override
        protected void doRun() throws Exception {
            configurator.configure(params.gerritProject, params.parentProject, params.projectPath, params.tfProjectId);
        }

        @Override
        protected String serviceName() {
            // The service name carries the full params text, so each run is identifiable by
            // project, parent, path and id.
            return "ParentRepoConfig " + params.toString();
        }

        /**
         * An assisted-inject factory: the caller supplies the params, and Guice supplies the
         * configurator.
         */
        public interface Factory {
            public ParentRepositoryConfigurationExecutor create(ParentRepositoryConfigurationParams parm);
        }
    }
}
