package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.MetaDataUpdate;

import org.eclipse.jgit.lib.Repository;

/**
 * This class specializes the MetaDataUpdate class
 * @param <T> data type to be updated
 */
class TeamForgeMetaDataUpdater<T extends TeamForgeMetaData>
  extends MetaDataUpdate {

  /**
   * Factory interface to enable dependency injection of writer instances
   * @param <T> data type to be updated
   * @param <U> updater type
   */
  interface InternalFactory<T extends TeamForgeMetaData, U extends TeamForgeMetaDataUpdater<T>> {
    /**
     * The parameters of create match the updater constructor's arguments after gitRefUpdated, so
     * an assisted factory can build it.
     */
    U create(Project.NameKey projectName,
        Repository db, T tfMetaData);
  }

  private final T tfMetaData;

  /**
   * Keeps the metadata for the whole life of the update; the getter returns the same instance.
   */
  public TeamForgeMetaDataUpdater(GitReferenceUpdated gitRefUpdated,
      Project.NameKey projectName, Repository db,
      T tfMetaData) {
    super(gitRefUpdated, projectName, db);
    this.tfMetaData = tfMetaData;
  }

  public T getTeamForgeMetaData() {
    return tfMetaData;
  }

}
