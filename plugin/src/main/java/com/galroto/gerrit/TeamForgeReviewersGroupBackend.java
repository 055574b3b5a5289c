/*
 * Provides reviewer groups based on TeamForge teams. Deciding which group UUIDs belong here and
 * resolving their member accounts for a project are delegated to TeamForgeTeamsProvider. Name
 * suggestions are delegated to TeamForgeTeamsSuggester.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.TeamForgeTeamsProvider;
import com.galroto.gerrit.workers.TeamForgeTeamsSuggester;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.errors.NoSuchGroupException;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.account.ReviewersGroupBackend;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Set;

/**
 * TeamForge backend for reviewers groups based on TeamForge teams.
 */
@Singleton
public class TeamForgeReviewersGroupBackend implements ReviewersGroupBackend {

    private final TeamForgeTeamsSuggester teamsSuggester;
    private final TeamForgeTeamsProvider teamsProvider;

    @Inject
    TeamForgeReviewersGroupBackend(TeamForgeTeamsSuggester teamsSuggester, TeamForgeTeamsProvider teamsProvider) {
        this.teamsSuggester = teamsSuggester;
        this.teamsProvider = teamsProvider;
    }

    @Override
    public boolean handles(AccountGroup.UUID group) {
        // Gerrit uses this to route a group UUID to this backend; the provider decides which UUIDs
        // count as teams.
        return teamsProvider.handles(group);
    }

    @Override
    public Set<Account> get(AccountGroup.UUID group, Project.NameKey project) throws NoSuchGroupException, NoSuchProjectException {
        // NoSuchGroupException and NoSuchProjectException from the provider reach the caller
        // unchanged.
        return teamsProvider.get(group, project);
    }

    @Override
    public Collection<GroupReference> suggestReviewersGroup(String name, ProjectControl projectControl) {
        // Without a ProjectControl, the suggester receives a null project and suggests without
        // project context.
        Project project = null;
        if (projectControl != null) {
            project = projectControl.getProject();
        }
        return teamsSuggester.suggest(name, project);
    }
}
