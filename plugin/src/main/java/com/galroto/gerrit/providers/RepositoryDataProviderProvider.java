/*
 * A singleton that gives AbstractProviderProvider the version provider, the web environment and
 * the two RepositoryDataProvider classes, RepositoryData62Provider and RepositoryData7xProvider,
 * from which the provider it serves is chosen.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RepositoryDataProviderProvider extends AbstractProviderProvider<RepositoryDataProvider> {

  @Inject
  RepositoryDataProviderProvider(TeamForgeVersionProvider versionProvider, WebEnv env) {
    super(versionProvider, env, RepositoryData62Provider.class, RepositoryData7xProvider.class);
  }
}
