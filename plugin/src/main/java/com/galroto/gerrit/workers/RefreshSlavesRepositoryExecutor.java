/*
 * Queues refreshes of a repository on a replica. configure wraps the replica and repository ids in
 * Params and enqueues them on a DroppingExecutor built with
 * RefreshSlavesRepositoryExecutorFactory. That factory obtains a SlavesRepositoryRefresherExecutor
 * for each Params through a Guice assisted factory, and its doRun calls
 * SlavesRepositoryRefresher.refresh. configureDelayed postpones the same enqueue through the
 * injected scheduler.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.concurrency.DroppingExecutor;
import com.galroto.gerrit.concurrency.ExecutionService;
import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RefreshSlavesRepositoryExecutor {

	private final DroppingExecutor<Params> executor;
	private final ScheduledExecutorService scheduler;

	@Inject
	RefreshSlavesRepositoryExecutor(DroppingExecutor.Factory<Params> executorFactory,
			RefreshSlavesRepositoryExecutorFactory factory,
			ScheduledExecutorService scheduler) {
		// Each instance owns one DroppingExecutor, so duplicate handling only spans requests made
		// through the same instance.
		this.executor = executorFactory.create(factory);
		this.scheduler = scheduler;
	}

	public void configure(String replicaId, String repoId) {
		Params params = new Params(replicaId, repoId);
		executor.enqueue(params);
	}

	/**
	 * Only the enqueue is delayed; when the timer fires, configure runs on a scheduler thread, so
	 * the executor's handling of equal Params applies at that moment and not at scheduling time.
	 */
	public void configureDelayed(final String replicaId, final String repoId,
			long delay, TimeUnit unit) {
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				configure(replicaId, repoId);
			}
		}, delay, unit);
	}

	/**
	 * Adapts DroppingExecutor's factory interface to the assisted-injection factory, creating one
	 * execution service per Params.
	 */
	static class RefreshSlavesRepositoryExecutorFactory implements
			DroppingExecutor.ExecutorFactory<Params> {
		private final SlavesRepositoryRefresherExecutor.Factory factory;

		@Inject
		RefreshSlavesRepositoryExecutorFactory(
				SlavesRepositoryRefresherExecutor.Factory factory) {
			this.factory = factory;
		}

		@Override
		public ExecutionService create(Params params) {
			return factory.create(params);
		}
	}

	public static class SlavesRepositoryRefresherExecutor extends
			ExecutionService {

		private final SlavesRepositoryRefresher refresher;
		private final Params params;

		@Inject
		SlavesRepositoryRefresherExecutor(SlavesRepositoryRefresher refresher,
				@Assisted Params params) {
			this.params = params;
			this.refresher = refresher;
		}

		@Override
		protected void doRun() throws Exception {
			// Reads the ids straight from Params' private fields, which Java allows within the
			// same outer class.
			refresher.refresh(params.replicaId, params.repoId);
		}

		@Override
		protected String serviceName() {
			// With replicaId "r1" and repoId "repo1", this gives "RefreshSlavesRepository
			// Params{replicaId=r1, repoId=repo1}".
			return "RefreshSlavesRepository " + params.toString();
		}

		public interface Factory {
			SlavesRepositoryRefresherExecutor create(Params params);
		}
	}

	/**
	 * Two Params are equal when both ids are equal, and hashCode uses the same two fields, so
	 * requests for the same replica and repository compare as identical.
	 */
	public static class Params implements DroppingExecutor.Params {
		private final String repoId;
		private final String replicaId;

		/**
		 * equals calls equals on both ids, so both must be non-null.
		 */
		Params(String replicaId, String repoId) {
			this.repoId = repoId;
			this.replicaId = replicaId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(repoId, replicaId);
		}

		@Override
		public boolean equals(Object obj) {
			// A null or non-Params argument fails instanceof and yields false.
			if (obj instanceof Params) {
				Params o = (Params) obj;
				return repoId.equals(o.repoId) && replicaId.equals(o.replicaId);
			}

			return false;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("replicaId", replicaId)
					.add("repoId", repoId).toString();
		}
	}

}
