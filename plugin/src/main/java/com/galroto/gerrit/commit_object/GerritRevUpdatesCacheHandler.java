/*
 * Queues ref-update events for one background worker and keeps a persisted copy of each in
 * GerritRevUpdatesCachedQueue until it is processed. handleUpdateEvent first stores the event in
 * the cache, then offers a Callback carrying the cache key to the in-memory queue. The
 * TeamForgeCommitObjectAsyncCreator started in start() consumes that queue and calls
 * Callback.processed to drop the persisted copy. On start, events left in the cache from an
 * earlier run are queued again. stop discards pending callbacks and queues a terminate marker.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

@Singleton
public class GerritRevUpdatesCacheHandler extends ExecutorLifecycleListener {
	public static class Module extends LifecycleModule {
		@Override
		protected void configure() {
			listener().to(GerritRevUpdatesCacheHandler.class);
		}
	}

	/**
	 * Ties a queued event to its cache key, so processed() removes exactly that persisted entry.
	 */
	public class Callback {
		public final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event;

		private final String key;

		protected Callback(String key, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
			this.key = key;
			this.event = event;
		}

		public void processed() {
			cacheProvider.get().getAndInvalidate(key);
		}
	}

	private final Provider<GerritRevUpdatesCachedQueue> cacheProvider;

	private final LinkedBlockingQueue<Callback> updates;

	private final TeamForgeCommitObjectAsyncCreator.Factory creatorFactory;

	@Inject
	GerritRevUpdatesCacheHandler(
			Provider<GerritRevUpdatesCachedQueue> cacheProvider,

			TeamForgeCommitObjectAsyncCreator.Factory creatorFactory) {

		this.cacheProvider = cacheProvider;

		this.creatorFactory = creatorFactory;

		this.updates = new LinkedBlockingQueue<>();
	}

	public void handleUpdateEvent(RefUpdatedEvent event) {
		handleUpdateEvent(new GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent(event));
	}

	@Override
	public void start() {
		super.start();

		// The consumer is started before old cache entries are replayed, so it can take them as
		// soon as they are offered.
		executor.execute(creatorFactory.create(updates));

		final ImmutableMap<String, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent> values = cacheProvider
				.get().getAll();

		Iterator<Map.Entry<String, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent>> iterator = values
				.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent> value = iterator
					.next();

			// Replay stores the event again under a new key, then invalidates the old key, so each
			// event keeps one persisted copy.
			handleUpdateEvent(value.getValue());
			cacheProvider.get().getAndInvalidate(value.getKey());
		}
	}

	@Override
	public void stop() {
		// Clearing first makes the terminate marker the next item taken. Cleared events are not
		// invalidated, so they stay in the cache and are replayed on the next start.
		updates.clear();
		// "-1" is the key for the terminate marker.
		updates.offer(new Callback("-1", TeamForgeCommitObjectAsyncCreator.TERMINATE_EVENT));

		super.stop();
	}

	public void handleUpdateEvent(
			GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent revCommitEvent) {
		final String key = cacheProvider.get().addToCache(revCommitEvent);

		updates.offer(new Callback(key, revCommitEvent));
	}

	@Override
	protected ExecutorService createExecutor() {
		// A single thread is enough because the only task submitted is the queue consumer.
		return Executors.newSingleThreadExecutor(new NamedThreadsFactory(
				"TeamForge-CommitObject queue handler"));
	}
}
