/*
 * Listens to server events and clears the whole TeamForge SCM adapter parameters cache when an
 * event is recognised as a RefreshExternalSystemEvent. All other events are ignored.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.events.RefreshExternalSystemEvent;
import com.google.common.base.Optional;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.events.Event;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefreshExternalSystemEventListener implements EventListener {

	private final TeamForgeScmAdapterParametersCache systemCache;

	@Inject
	RefreshExternalSystemEventListener(
			TeamForgeScmAdapterParametersCache systemCache) {
		this.systemCache = systemCache;
	}

	@Override
	public void onEvent(Event event) {
		// clone yields absent for events of other kinds; a match drops every cache entry, not only
		// those of one system.
		Optional<RefreshExternalSystemEvent> refreshSystem = RefreshExternalSystemEvent
				.clone(event);
		if (refreshSystem.isPresent()) {
			systemCache.invalidateAll();
		}
	}
}
