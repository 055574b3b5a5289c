/*
 * Persistent key-value store for pending ref-update events, built on PluginRotatedH2CacheContainer
 * under the cache name gru_persistent_queue with a size of 1000000.
 * SerializableGerritRevUpdateEvent copies the submitter, revisions, ref, project and creation time
 * out of a Gerrit RefUpdatedEvent into plain fields so an entry can be serialized into the cache.
 * The MODULE field and module() both register this cache name with its value type, once as a
 * Gerrit-visible persistent cache and once as a plugin cache module.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.PersistentCacheInitializer;
import com.galroto.gerrit.caches.CacheParameters;
import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.PluginRotatedH2CacheContainer;
import com.google.common.base.Strings;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Serializable;

@Singleton
public class GerritRevUpdatesCachedQueue
		extends
		PluginRotatedH2CacheContainer<GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent> {
	private static final String CACHE_NAME = "gru_persistent_queue";

	/**
	 * A null event leaves every field null and eventCreatedOn at 0. A null submitter or refUpdate
	 * nulls only its own group of fields.
	 */
	public static class SerializableGerritRevUpdateEvent implements
			Serializable {
		/**
		 * Entries already stored were serialized under this id. Changing it makes them fail to
		 * deserialize.
		 */
		private static final long serialVersionUID = 1208751863671099219L;

		public final String name;

		public final String email;

		public final String username;

		public final String oldRev;

		public final String newRev;

		public final String refName;

		public final String project;

		public long eventCreatedOn;

		public final boolean isChangeMergedEvent;

		public SerializableGerritRevUpdateEvent(RefUpdatedEvent event) {
			this(event, false);
		}

		/**
		 * The one-argument constructor passes false. Only this constructor can mark an event as
		 * coming from a merged change.
		 */
		public SerializableGerritRevUpdateEvent(RefUpdatedEvent event,
				boolean isChangeMergedEvent) {
			this.isChangeMergedEvent = isChangeMergedEvent;

			// submitter and refUpdate are suppliers, and get() is called again for each field
			// read.
			if ((event != null) && (event.submitter != null)) {
				name = event.submitter.get().name;
				email = event.submitter.get().email;
				username = event.submitter.get().username;
			} else {
				name = null;
				email = null;
				username = null;
			}

			if ((event != null) && (event.refUpdate != null)) {
				oldRev = event.refUpdate.get().oldRev;
				newRev = event.refUpdate.get().newRev;
				refName = event.refUpdate.get().refName;
				project = event.refUpdate.get().project;
			} else {
				oldRev = null;
				newRev = null;
				refName = null;
				project = null;
			}

			if (event != null) {
				eventCreatedOn = event.eventCreatedOn;
			}
		}

		@Override
		public String toString() {
			return String.format("Project %s, oldRev %s, newRev %s", project,
					Strings.nullToEmpty(oldRev), Strings.nullToEmpty(newRev));
		}
	}

	private final static Integer CACHE_SIZE = 1000000;

	/**
	 * Keys are Strings and values are the serializable event type.
	 */
	public final static GerritVisiblePersistentCacheModule MODULE = new GerritVisiblePersistentCacheModule() {
		@Override
		protected void configure() {
			cache(CACHE_NAME, String.class,
					SerializableGerritRevUpdateEvent.class);
		}
	};

	@Inject
	public GerritRevUpdatesCachedQueue(
			PersistentCacheInitializer cacheInitializer,

			Provider<CacheParameters> paramsProvider) {
		super(cacheInitializer, CACHE_NAME,
				SerializableGerritRevUpdateEvent.class, paramsProvider,
				CACHE_SIZE);
	}

	public static PluginCacheInitializer.PluginCacheModule module() {
		return PluginRotatedH2CacheContainer.module(
				SerializableGerritRevUpdateEvent.class, CACHE_NAME, CACHE_SIZE);
	}
}
