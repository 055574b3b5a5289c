/*
 * Guice setup for the commit-object feature. It installs the cache, queue-flusher and
 * scheduler-runner modules and registers factories for the creator and transformer types. It also
 * plugs a commit validation listener, a merge validation listener and a periodic scheduler into
 * Gerrit's dynamic sets.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.DynamicSetModule;
import com.galroto.gerrit.schedulers.PeriodicScheduler;
import com.galroto.gerrit.schedulers.PeriodicSchedulersRunner;
import com.google.gerrit.server.git.validators.CommitValidationListener;
import com.google.gerrit.server.git.validators.MergeValidationListener;

public class TeamForgeCommitObjectModule extends DynamicSetModule {
    @Override
    protected void configure() {
        install(new GerritRevUpdatesCacheHandler.Module());

        install(new TeamForgeCommitObjectsQueueFlusher.Module());
        install(PeriodicSchedulersRunner.MODULE);

        factory(TeamForgeCommitObjectAsyncCreator.Factory.class);

        factory(CommitObjectSpecificationCreator.Factory.class);
        factory(GerritRevCommitTransformer.Factory.class);
        factory(GerritRefUpdateTransformer.Factory.class);

        bindDynamicSet(CommitValidationListener.class, CommitObjectValidationListener.class);
        // Unlike the two listeners, the periodic scheduler goes through the eager variant of the
        // set binding.
        bindEagerlyDynamicSet(PeriodicScheduler.class, FlushCommitObjectsCachePeriodicScheduler.class);
        bindDynamicSet(MergeValidationListener.class, TeamForgePreMergeValidator.class);
    }
}
