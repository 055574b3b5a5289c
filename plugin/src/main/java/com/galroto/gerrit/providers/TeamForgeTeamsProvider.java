/*
 * Resolves the Gerrit accounts that belong to a TeamForge team group, as seen from one project.
 * get() first checks that the group UUID carries a team id and that the team is listed among the
 * teams of the TeamForge project mapped from the Gerrit project. Only then does it read the
 * members from the team accounts cache. The two caches are keyed by TeamForge project id and by
 * team id. When team support is off, handles() is false and get() returns an empty set.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.annotations.TeamForgeTeamsSupported;
import com.galroto.gerrit.caches.TeamAccountsCache;
import com.galroto.gerrit.caches.TeamsCache;
import com.galroto.gerrit.converters.TeamData;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.workers.TeamForgeProjectProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Streams;
import com.google.gerrit.common.errors.NoSuchGroupException;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides {@code Account}s for the given team group and project.
 */
@Singleton
public class TeamForgeTeamsProvider {

    private static final Logger LOG =
            LoggerFactory.getLogger(TeamForgeTeamsProvider.class);

    private final TeamForgeProjectProvider tfProjectProvider;

    private final TeamsCache teamsCache;

    /**
     * Keyed by team id; it holds a Response wrapping the set of member accounts.
     */
    private final TeamAccountsCache teamAccountsCache;

    private final boolean supportTeams;

    @Inject
    TeamForgeTeamsProvider(TeamForgeProjectProvider tfProjectProvider,
                           TeamsCache teamsCache,
                           TeamAccountsCache teamAccountsCache,
                           @TeamForgeTeamsSupported boolean supportTeams) {
        this.tfProjectProvider = tfProjectProvider;
        this.teamsCache = teamsCache;
        this.teamAccountsCache = teamAccountsCache;
        this.supportTeams = supportTeams;
    }

    public boolean handles(AccountGroup.UUID group) {
        return supportTeams && AccountGroupUtil.isTeam(group);
    }

    public Set<Account> get(AccountGroup.UUID group, Project.NameKey project)
            throws NoSuchGroupException, NoSuchProjectException {
        // With teams off no validation runs, so even an invalid UUID gives an empty set rather
        // than an exception.
        if (!supportTeams) {
            return Collections.emptySet();
        }
        String teamId = validateTeamId(group);
        // Validation comes before the account lookup, so a team missing from the project's team
        // list fails with NoSuchGroupException instead of returning members.
        validateProjectAndTeamVisibility(project, teamId);
        Response<Set<Account>> accounts = this.teamAccountsCache.get(teamId);
        // A present payload is returned as it is, even when empty.
        if (accounts.payload().isPresent()) return accounts.payload().get();

        // Failures are logged but not thrown: an absent payload, with or without an exception,
        // ends in an empty set.
        if (accounts.exception().isPresent()) {
            Response.logError(LOG, accounts, "Exception was thrown while team accounts were retrieved");
        }

        return Collections.emptySet();
    }

    private String validateTeamId(AccountGroup.UUID group) throws NoSuchGroupException {
        Optional<String> teamId = AccountGroupUtil.getTeamIdFromTeam(group);
        if (!teamId.isPresent()) {
            LOG.error("Invalid UUID was provided: {}", group);
            throw new NoSuchGroupException(group);
        }
        return teamId.get();
    }

    private void validateProjectAndTeamVisibility(Project.NameKey projectName,
                                                  String teamId)
            throws NoSuchGroupException, NoSuchProjectException {
        // The TeamForge project id comes from tfProjectProvider applied to a Project built from
        // the name key alone.
        Optional<String> projectId = this.tfProjectProvider.apply(
                new Project(projectName));
        if (!projectId.isPresent()) {
            LOG.error("TF Project Id was not found for project {}", projectName);
            throw new NoSuchProjectException(projectName);
        }
        Response<Iterable<TeamData>> projectTeams =
                this.teamsCache.get(projectId.get());
        // Only an absent payload reaches this branch. A present but empty team list goes on and
        // fails the match below instead.
        if (!projectTeams.payload().isPresent()) {
            LOG.error("List of TF project teams for given project {} is empty",
                      projectId.get());
            // The exception carries a UUID rebuilt by newTeamUUID from the project id and the team
            // id, not the UUID object the caller passed.
            throw new NoSuchGroupException(
                    AccountGroupUtil.newTeamUUID(projectId.get(), teamId));
        }
        // Team ids are compared with equals, so the match is exact, and findFirst stops at the
        // first hit.
        boolean present = Streams.stream(projectTeams.payload().get())
                .filter(t -> t.getTeamId().equals(teamId)).findFirst()
                .isPresent();
        if (!present) {
            LOG.error("Given team {} was not found in TF project {} teams list",
                      teamId,
                      projectId.get());
            throw new NoSuchGroupException(
                    AccountGroupUtil.newTeamUUID(projectId.get(), teamId));
        }
    }
}
