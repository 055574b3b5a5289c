/*
 * A MetaDataUpdate that also carries a QualityGateMeta for the project being updated. Server opens
 * the project repository and asks the assisted factory to build the update from the name, that
 * repository and the QualityGateMeta. It then stamps the server identity as both author and
 * committer and hands the update back to the caller to commit with.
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

public class QualityGateMetaConfigUpdate extends MetaDataUpdate {

  interface InternalFactory {
    QualityGateMetaConfigUpdate create(Project.NameKey projectName,
        Repository db, QualityGateMeta xmlMapping);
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

    public QualityGateMetaConfigUpdate create(Project.NameKey name, QualityGateMeta xmlMapping)
        throws RepositoryNotFoundException, IOException {
      // openRepository throws RepositoryNotFoundException when no repository exists for name,
      // before any update is built.
      Repository db = mgr.openRepository(name);
      // The server identity is fetched on each call and used for both author and committer.
      PersonIdent Personident = serverIdentProvider.get();
      QualityGateMetaConfigUpdate update =
          factory.create(name, db, xmlMapping);
      update.getCommitBuilder().setAuthor(Personident);
      update.getCommitBuilder().setCommitter(Personident);
      return update;
    }

  }

  private final QualityGateMeta qualityGate;

  @Inject
  public QualityGateMetaConfigUpdate(GitReferenceUpdated gitRefUpdated,
      @Assisted Project.NameKey projectName, @Assisted Repository db,
      @Assisted QualityGateMeta qualityGate) {
    super(gitRefUpdated, projectName, db);
    this.qualityGate = qualityGate;
  }

  public QualityGateMeta getQualityGate() { return qualityGate; }
    
}
