/*
 * Holds state shared across the server: a detected version with its id, and a map of service ids
 * by name. Instances come only through the nested Guice provider. The provider creates an empty
 * state, opens an update bound to it, hands that update to TeamForgeSharedStateConfig.read, and
 * always closes the update. Setters and the package-visible map let other code change the state
 * afterwards.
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
    public static class Provider implements com.google.inject.Provider<TeamForgeSharedState> {
        private final TeamForgeSharedStateUpdate.Server sharedStateUpdate;

        @Inject
        Provider(TeamForgeSharedStateUpdate.Server sharedStateUpdate) {
            this.sharedStateUpdate = sharedStateUpdate;
        }

        @Override
        public TeamForgeSharedState get() {
            final TeamForgeSharedState state = new TeamForgeSharedState();
            final Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(state);
            // Without an update nothing can be read, so null is returned before any read is
            // attempted.
            if (!update.isPresent()) {
                return null;
            }

            // The finally block closes the update on success and on a read error alike; the early
            // return in the catch runs only after the close.
            try {
                TeamForgeSharedStateConfig.read(update.get());
            } catch (IOException | ConfigInvalidException e) {
                LOG.info("Cannot read shared TeamForge state from refs/meta/teamforge of All-Projects", e);
                return null;
            } finally {
                update.get().close();
            }

            return state;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSharedState.class);

    private TeamForgeVersionDiscoverer.Version version;
    /**
     * Starts empty and never becomes null, because setVersion turns a null id into "".
     */
    private String versionId = "";
    /**
     * Package-private, so code in this package can read or change the map directly as well as
     * through setServiceId.
     */
    final Map<String, String> serviceIds = new HashMap<>();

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
     * Absent both for an unknown name and for a name stored with a null id, since HashMap accepts
     * null values.
     */
    public Optional<String> getServiceId(String name) {
        return Optional.fromNullable(this.serviceIds.get(name));
    }

    public void setServiceId(String serviceName, String serviceId) {
        this.serviceIds.put(serviceName, serviceId);
    }
}
