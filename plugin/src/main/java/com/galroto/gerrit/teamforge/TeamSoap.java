/*
 * Exposes the TeamForge SOAP team service as three lookups: teams of a project, one team's data,
 * and a team's members. Each lookup wraps a single ITeamAppSoap call in a RemoteCallable and
 * passes it to the inherited doRemoteCall, which returns the outcome as a Response. The
 * constructor passes the pool, session provider, synchronizer, ensurer, metrics and retry limit up
 * to AbstractRemote. TeamAppEnsurer is the connection check. It requires a session, skips the
 * remote call on TeamForge versions with a code below 80, and otherwise queries the team list of a
 * fixed project.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.UserSoapList;
import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
import com.galroto.ce.soap60.webservices.team.TeamSoapDO;
import com.galroto.ce.soap60.webservices.team.TeamSoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamSoap extends AbstractRemote<ITeamAppSoap> {
    private static final Logger LOG = LoggerFactory.getLogger(TeamSoap.class);

    @Inject
    TeamSoap(TeamSoapPool pool,
            TeamAppEnsurer ensurer,
            TeamForgeSessionIdProvider provider,
            RemoteAccessSynchronizer synchronizer,
            TeamForgeSoapApiMetrics metrics,
            @MaximumRemoteCallRetry int maxRetryCount)
            throws AuthException {
        super(pool, provider, synchronizer, ensurer, metrics, maxRetryCount);
    }

    /**
     * The session id reaches call as an argument rather than being fetched here. The project id is
     * put into name() so this call can be told apart from others.
     */
    public Response<TeamSoapList> getTeamListForProject(final String projectId) {
        return doRemoteCall(new RemoteCallable<ITeamAppSoap, TeamSoapList>() {
            @Override
            public String name() {
                return String.format("getTeamListForProject(%s)", projectId);
            }

            @Override
            public TeamSoapList call(ITeamAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getTeamListForProject(sessionId, projectId);
            }
        });
    }

    public Response<TeamSoapDO> getTeamData(final String teamId) {
        return doRemoteCall(new RemoteCallable<ITeamAppSoap, TeamSoapDO>() {
            @Override
            public String name() {
                return String.format("getTeamData(%s)", teamId);
            }

            @Override
            public TeamSoapDO call(ITeamAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getTeamData(sessionId, teamId);
            }
        });
    }

    /**
     * The name() label uses the SOAP method name getTeamMemberList rather than this method's own
     * name.
     */
    public Response<UserSoapList> getTeamMembersDataList(final String teamId) {
        return doRemoteCall(new RemoteCallable<ITeamAppSoap, UserSoapList>() {
            @Override
            public String name() {
                return String.format("getTeamMemberList(%s)", teamId);
            }

            @Override
            public UserSoapList call(ITeamAppSoap rbac, String sessionId) throws RemoteException {
                return rbac.getTeamMemberList(sessionId, teamId);
            }
        });
    }

    private static class TeamAppEnsurer extends
            SoapAppConnectionEnsurer<ITeamAppSoap, TeamSoapList> {
        /**
         * Held as a Provider, so the discoverer is resolved only when a check runs rather than
         * when this ensurer is built.
         */
        private final Provider<TeamForgeVersionDiscoverer> versionDiscovery;

        @Inject
        TeamAppEnsurer(SharedTeamForgeStatus sharedStatus,
                TeamForgeSessionIdProvider provider,
                RemoteAccessSynchronizer synchronizer,
                Provider<TeamForgeVersionDiscoverer> versionDiscovery,
                @ReconnectInterval long reconnectInterval) {
            super(sharedStatus, provider, synchronizer, reconnectInterval);
            this.versionDiscovery = versionDiscovery;
        }

        @Override
        public TeamSoapList call(ITeamAppSoap team, String sessionId) throws RemoteException {
            // Codes 62 and 70 fall below 80 and get an empty list with no remote call; 80, 81, 167
            // and 1610 go on to the real request.
            if (versionDiscovery.get().get().code < 80) {
                LOG.info("TemaForge SOAP Team Service is not available for {}.", versionDiscovery.get().get());
                return new TeamSoapList();
            }
            // A fixed project id is queried for the check.
            return team.getTeamListForProject(sessionId, "proj1001");
        }

        @Override
        public String name() {
            return "TeamSoap app ensurer (uses getTeamListForProject(proj10001) to ensure connection)";
        }

        /**
         * Returning true means this check is run with a session id.
         */
        @Override
        public boolean requireSession() {
            return true;
        }
    }

}
