package com.galroto.gerrit.meta;

import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Provider;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Base class holding what a subclass needs to write metadata. That is the repository manager to
 * open repositories, a provider of the server identity, and the assisted factory that builds
 * updater instances.
 */
public abstract class TeamForgeMetaDataSaver<T extends TeamForgeMetaDataUpdater.InternalFactory<?, ?>> {
  protected final T accessorFactory;
  protected final GitRepositoryManager repoManager;
  protected final Provider<PersonIdent> serverIdentProvider;

  TeamForgeMetaDataSaver(GitRepositoryManager manager,
      Provider<PersonIdent> serverIdentProvider,
      T writerFactory) {
    this.repoManager = manager;
    this.accessorFactory = writerFactory;
    this.serverIdentProvider = serverIdentProvider;
  }
}
