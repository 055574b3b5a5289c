/*
 * A MetaDataUpdate that carries a TeamForgeGerritMappingMeta and can suppress the ref-updated
 * event it would fire. Server opens the project repository and has the assisted factory build the
 * update around that repository and the mapping. It then sets the server identity as author and
 * committer. Callers may call setEmitEvent(false) before committing to skip the event.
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
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

public class TeamForgeGerritMappingMetaConfigUpdate extends MetaDataUpdate {

  interface InternalFactory {
    TeamForgeGerritMappingMetaConfigUpdate create(Project.NameKey projectName,
        Repository db, TeamForgeGerritMappingMeta xmlMapping);
  }

  public static class Server {
   
    private final InternalFactory factory;
    private final GitRepositoryManager mgr;
    private final Provider<PersonIdent> serverIdentProvider;

    @Inject
    Server(InternalFactory factory,
            GitRepositoryManager mgr,
            @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
      this.serverIdentProvider = serverIdentProvider;
      this.factory = factory;
      this.mgr = mgr;
    }

    public TeamForgeGerritMappingMetaConfigUpdate create(Project.NameKey name, TeamForgeGerritMappingMeta xmlMapping)
        throws RepositoryNotFoundException, IOException {
      Repository db = mgr.openRepository(name);
      // The identity is fetched fresh for each update and shared by author and committer.
      PersonIdent personIdent = serverIdentProvider.get();
      TeamForgeGerritMappingMetaConfigUpdate update =
          factory.create(name, db, xmlMapping);
      update.getCommitBuilder().setAuthor(personIdent);
      update.getCommitBuilder().setCommitter(personIdent);
      return update;
    }

  }

  private final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta;

  @Inject
  public TeamForgeGerritMappingMetaConfigUpdate(GitReferenceUpdated gitRefUpdated,
      @Assisted Project.NameKey projectName, @Assisted Repository db,
      @Assisted TeamForgeGerritMappingMeta teamForgeGerritMappingMeta) {
    super(gitRefUpdated, projectName, db);
    this.teamForgeGerritMappingMeta = teamForgeGerritMappingMeta;
  }

  public TeamForgeGerritMappingMeta getXmlMapping() { return teamForgeGerritMappingMeta; }

  /**
   * Defaults to true, so events fire unless a caller turns them off. It has to be set before the
   * commit that moves the ref.
   */
  private boolean emitEvent = true;

  public void setEmitEvent(boolean emitEvent) {
    this.emitEvent = emitEvent;
  }

  @Override
  protected void fireGitRefUpdatedEvent(RefUpdate ru) {
    if(emitEvent) {
      super.fireGitRefUpdatedEvent(ru);
    }
  }
    
}
