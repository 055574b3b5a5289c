/*
 * Hands back a RepositoryDataMetaConfig for the id, wrapped in a successful Response. No remote
 * call is made here, because the returned object fetches its data lazily on first use.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RepositoryDataMetaConfigProvider implements RepositoryDataProvider {
  private RepositoryDataMetaConfig.Factory factory;

  @Inject
  RepositoryDataMetaConfigProvider(RepositoryDataMetaConfig.Factory factory) {
    this.factory = factory;
  }

  @Override
  public Response<RepositoryData> get(String repoId) {
    return Response.withPayload(factory.create(repoId));
  }
}
