/*
 * Provides a Gerrit metadata update bound to the All-Projects repository and carrying a
 * TeamForgeSharedState, used to read and write that state. The nested Server holds the injected
 * collaborators, and its create method is the only way to build an update, since the constructor
 * is private. create returns an absent Optional instead of throwing when the reference-update
 * listener is missing or the repository cannot be opened.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Optional;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForgeSharedStateUpdate extends MetaDataUpdate {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSharedStateUpdate.class);
    private final TeamForgeSharedState tfSharedState;

    public static class Server {
        private final GitRepositoryManager repoManager;
        private final GitReferenceUpdated gitRefUpdated;
        private final AllProjectsNameProvider allProjectName;
        private final Provider<PersonIdent> serverIdentProvider;

        @Inject
        Server(GitRepositoryManager repoManager,
               AllProjectsNameProvider allProjectName,
               @Nullable GitReferenceUpdated gitRefUpdated,
               @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
            this.allProjectName = allProjectName;
            this.repoManager = repoManager;
            this.gitRefUpdated = gitRefUpdated;
            this.serverIdentProvider = serverIdentProvider;
        }

        public Optional<TeamForgeSharedStateUpdate> create(TeamForgeSharedState metadata) {
            if (gitRefUpdated == null) {
                LOG.info("Not attempting to read shared TeamForge state - gitRefUpdated is null");
                return Optional.absent();
            }
            try {
                // Author and committer are both the server identity, so commits made through this
                // update carry it.
                PersonIdent personIdent = serverIdentProvider.get();
                TeamForgeSharedStateUpdate update = new TeamForgeSharedStateUpdate(allProjectName.get(), repoManager, gitRefUpdated, metadata);
                update.getCommitBuilder().setAuthor(personIdent);
                update.getCommitBuilder().setCommitter(personIdent);
                return Optional.of(update);
            } catch (IOException e) {
                LOG.info("Cannot read shared TeamForge state from refs/meta/teamforge of All-Projects", e);
            }
            return Optional.absent();
        }
    }

    private TeamForgeSharedStateUpdate(AllProjectsName allProjectName,
                                       GitRepositoryManager repoManager,
                                       GitReferenceUpdated gitRefUpdated,
                                       @Assisted TeamForgeSharedState tfSharedState)
            throws RepositoryNotFoundException, IOException {
        // The repository is opened here and handed to MetaDataUpdate; callers close the update
        // when done, as TeamForgeSharedState.Provider does in its finally block.
        super(gitRefUpdated, allProjectName, repoManager.openRepository(allProjectName));
        this.tfSharedState = tfSharedState;
    }

    /**
     * Returns the same state object passed to create, which loaders fill in place.
     */
    public TeamForgeSharedState getSharedState() {
        return tfSharedState;
    }
}
