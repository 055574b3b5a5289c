/*
 * Holds TeamForge state shared across the server: a discovered version with its id, and a map from
 * service names to service ids. Instances are made only by the nested provider, which opens a
 * metadata update on All-Projects, loads the state through TeamForgeSharedStateConfig and closes
 * the update. Any failure yields null instead of a state.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.ProvidedBy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProvidedBy(TeamForgeSharedState.Provider.class)
public class TeamForgeSharedState {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSharedState.class);

    private TeamForgeVersionDiscoverer.Version version;
    /**
     * Starts empty and setVersion turns a null id into an empty string, so getVersionId never
     * returns null.
     */
    private String versionId = "";
    final Map<String, String> serviceIds = new HashMap<String, String>();

    private TeamForgeSharedState() {
    }

    public TeamForgeVersionDiscoverer.Version getVersion() {
        return version;
    }

    public void setVersion(String id, TeamForgeVersionDiscoverer.Version version) {
        this.version = version;
        this.versionId = Strings.nullToEmpty(id);
    }

    public String getVersionId() {
        return versionId;
    }

    /**
     * Absent when no id is stored under name, or when null was stored for it.
     */
    public Optional<String> getServiceId(String name) {
        return Optional.fromNullable(serviceIds.get(name));
    }

    public void setServiceId(String serviceName, String serviceId) {
        serviceIds.put(serviceName, serviceId);
    }

    public static class Provider implements com.google.inject.Provider<TeamForgeSharedState> {
        private final TeamForgeSharedStateUpdate.Server sharedStateUpdate;

        @Inject
        Provider(TeamForgeSharedStateUpdate.Server sharedStateUpdate) {
            this.sharedStateUpdate = sharedStateUpdate;
        }

        @Override
        public TeamForgeSharedState get() {
            TeamForgeSharedState state = new TeamForgeSharedState();
            Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(state);
            // Null is returned when no update could be created, so anything injected with this
            // state must allow for null.
            if (!update.isPresent()) return null;
            try {
                TeamForgeSharedStateConfig.read(update.get());
                return state;
            } catch (IOException | ConfigInvalidException e) {
                LOG.info("Cannot read shared TeamForge state from refs/meta/teamforge of All-Projects", e);
            } finally {
                // Runs on both the success and the error path, after the state has been filled or
                // the read has failed.
                update.get().close();
            }
            return null;
        }
    }
}
