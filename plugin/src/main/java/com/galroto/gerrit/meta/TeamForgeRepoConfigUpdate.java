/*
 * Builds a Gerrit metadata update for a project and carries a TeamForgeRepoConfig alongside it.
 * The nested Server opens the project's repository, fetches the server identity and asks the
 * injected InternalFactory for an update instance. It then stamps that identity on the update's
 * commit builder. The caller receives the update already bound to the opened repository and the
 * given config.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

/**
 * Repository configuration file read from teamforge metadata update.
 */
public class TeamForgeRepoConfigUpdate extends MetaDataUpdate {


  interface InternalFactory {
    TeamForgeRepoConfigUpdate create(Project.NameKey projectName,
                                     Repository db,
                                     TeamForgeRepoConfig tfMetaData);
  }

  public static class Server {
    private final InternalFactory factory;
    private final GitRepositoryManager mgr;
    private final Provider<PersonIdent> serverIdentProvider;

    @Inject
    Server(InternalFactory factory,
           GitRepositoryManager mgr,
           @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
      this.mgr = mgr;
      this.factory = factory;
      this.serverIdentProvider = serverIdentProvider;
    }

    /**
     * Exceptions from opening the repository propagate to the caller, so no update is created for
     * an unknown project name.
     */
    public TeamForgeRepoConfigUpdate create(Project.NameKey name,
                                 TeamForgeRepoConfig metadata)
        throws RepositoryNotFoundException, IOException {
      Repository db = mgr.openRepository(name);
      // One identity is read per call and used as both author and committer, so both fields of the
      // commit match.
      PersonIdent Personident = serverIdentProvider.get();
      TeamForgeRepoConfigUpdate update =
          factory.create(name, db, metadata);
      update.getCommitBuilder().setAuthor(Personident);
      update.getCommitBuilder().setCommitter(Personident);
      return update;
    }
  }

  private final TeamForgeRepoConfig tfMetaData;

  /**
   * Metadata of teamforge-repo.metadata file
   *
   * @param gitRefUpdated teamforge-repo.metadata updating events
   * @param projectName   the project containing the metadata.
   * @param db            the repository holding the metadata.
   * @param tfMetaData representation of teamforge-repo.metadata file
   */
  @Inject
  public TeamForgeRepoConfigUpdate(GitReferenceUpdated gitRefUpdated,
                                   @Assisted Project.NameKey projectName,
                                   @Assisted Repository db,
                                   @Assisted TeamForgeRepoConfig tfMetaData) {
    // MetaDataUpdate itself receives only the event source, name and repository; the TeamForge
    // config is kept in this subclass.
    super(gitRefUpdated, projectName, db);
    this.tfMetaData = tfMetaData;
  }

  /**
   * Returns the same config instance passed to the factory, so changes made through it are visible
   * to whoever supplied it.
   */
  public TeamForgeRepoConfig getTfRepoConfig()
  {
    return tfMetaData;
  }
}
