/*
 * Creates a metadata update for a project repository that also carries a mapping object and can
 * suppress the git-ref-updated event. Server is the entry point: it opens the project's
 * repository, builds the update through the assisted-injection InternalFactory, and sets the
 * server identity as both author and committer. The constructor receives the injected event
 * publisher, and the factory supplies the three assisted arguments. fireGitRefUpdatedEvent checks
 * emitEvent each time it runs. setEmitEvent(false) therefore has to be called before the update
 * writes its ref for the event to be skipped.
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

/**
 * Meta data update that carries a {@link TeamForgeGerritMappingMeta}.
 * 
 * <p>
 * Firing of the git ref updated event can be switched off with {@link #setEmitEvent(boolean)}.
 */
public class TeamForgeGerritMappingMetaConfigUpdate extends MetaDataUpdate {
   public static class Server {
      private final InternalFactory factory;
      private final GitRepositoryManager mgr;
      private final Provider<PersonIdent> serverIdentProvider;

      @Inject
      Server(final InternalFactory factory,
            final GitRepositoryManager mgr,
            final @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
         this.serverIdentProvider = serverIdentProvider;
         this.factory = factory;
         this.mgr = mgr;
      }

      public TeamForgeGerritMappingMetaConfigUpdate create(final Project.NameKey name,
            final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta) throws RepositoryNotFoundException,
            IOException {
         // openRepository declares RepositoryNotFoundException, so for an unknown project the call
         // fails here and no update is built.
         final Repository db = mgr.openRepository(name);
         // The identity is fetched once per create call, so author and committer of this update
         // share the same PersonIdent.
         final PersonIdent personIdent = serverIdentProvider.get();
         final TeamForgeGerritMappingMetaConfigUpdate update = factory.create(name, db, teamForgeGerritMappingMeta);

         update.getCommitBuilder().setAuthor(personIdent);
         update.getCommitBuilder().setCommitter(personIdent);

         return update;
      }
   }

   interface InternalFactory {
      TeamForgeGerritMappingMetaConfigUpdate create(Project.NameKey name, Repository db, TeamForgeGerritMappingMeta teamForgeGerritMappingMeta);
   }

   private final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta;
   
   /**
    * Defaults to true, so the event fires unless a caller opts out.
    */
   private boolean emitEvent = true;

   @Inject
   public TeamForgeGerritMappingMetaConfigUpdate(
      final GitReferenceUpdated gitRefUpdated,
      @Assisted final Project.NameKey projectName,
      @Assisted final Repository db,
      @Assisted final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta) {
      super(gitRefUpdated, projectName, db);
      this.teamForgeGerritMappingMeta = teamForgeGerritMappingMeta;
   }

   /**
    * Get the current TeamForgeGerritMappingMeta.
    * 
    * @return the current TeamForgeGerritMappingMeta instance.
    */
   public TeamForgeGerritMappingMeta getXmlMapping() {
      return teamForgeGerritMappingMeta;
   }

   public void setEmitEvent(boolean emitEvent) {
      this.emitEvent = emitEvent;
   }
   
   @Override
   protected void fireGitRefUpdatedEvent(RefUpdate ru) {
      // When emitEvent is false the ref update still happens, but listeners of GitReferenceUpdated
      // are not told about it.
      if (emitEvent) {
         super.fireGitRefUpdatedEvent(ru);
      }
   }
   
}
