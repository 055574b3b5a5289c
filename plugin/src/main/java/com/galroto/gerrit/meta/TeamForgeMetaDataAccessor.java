package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.MetaDataUpdate;

import org.eclipse.jgit.lib.Repository;

/**
 * Generic class to access various settings stored in the git
 * repo of a gerrit repository.
 * @param <T> data type to be accessed
 */
abstract class TeamForgeMetaDataAccessor<T extends TeamForgeMetaData>
  extends MetaDataUpdate {

  /**
   * Factory interface to enable dependency injection of accessor instances
   * @param <T> data type to be accessed. Should extend {@link TeamForgeMetaData}
   * @param <U> accessor type. Should extend {@link TeamForgeMetaDataAccessor}<T>
   */
  interface InternalFactory<T extends TeamForgeMetaData, U extends TeamForgeMetaDataAccessor<T>> {
    /**
     * The parameters of create match the constructor's assisted arguments so FactoryModuleBuilder
     * can build the accessor.
     */
    U create(Project.NameKey projectName,
        Repository db, T tfMetaData);
  }

  /**
   * Set once in the constructor; the getter returns this same instance.
   */
  private final T tfMetaData;

  protected TeamForgeMetaDataAccessor(GitReferenceUpdated gitRefUpdated,
      Project.NameKey projectName, Repository db,
      T tfMetaData) {
    super(gitRefUpdated, projectName, db);
    this.tfMetaData = tfMetaData;
  }

  public T getTeamForgeMetaData() {
    return tfMetaData;
  }
}
