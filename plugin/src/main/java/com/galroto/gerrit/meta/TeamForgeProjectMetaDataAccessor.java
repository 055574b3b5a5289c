/*
 * Fixes the generic accessor to TeamForgeProjectMetaData so Guice can build it through
 * InternalFactory, passing the project name, repository and metadata as assisted arguments.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Repository;

public class TeamForgeProjectMetaDataAccessor
  extends TeamForgeMetaDataAccessor<TeamForgeProjectMetaData> {

  /**
   * This empty subinterface pins the generic parameters, giving FactoryModuleBuilder a concrete
   * type to implement.
   */
  interface InternalFactory
    extends TeamForgeMetaDataAccessor.InternalFactory<TeamForgeProjectMetaData, TeamForgeProjectMetaDataAccessor> {
  }

  @Inject
  protected TeamForgeProjectMetaDataAccessor(
      GitReferenceUpdated gitRefUpdated,
      @Assisted Project.NameKey projectName,
      @Assisted Repository db,
      @Assisted TeamForgeProjectMetaData tfMetaData) {
    super(gitRefUpdated, projectName, db, tfMetaData);
    
  }
}
