/*
 * Fetches a repository record by id through getRepository2DataById and wraps it as
 * RepositoryData7x. An error from the SOAP client is returned as a new Response holding that
 * exception. Otherwise the optional payload is mapped through the shared transformer, so a missing
 * record yields an absent payload.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RepositoryData7xProvider implements RepositoryDataProvider {
  private static final RepoDataTransformer TO_REPODATA = new RepoDataTransformer();

  private final ScmSoap scmSoap;

  @Inject
  RepositoryData7xProvider(ScmSoap scmSoap) {
    this.scmSoap = scmSoap;
  }

  @Override
  public Response<RepositoryData> get(String repoId) {
    Response<Repository2SoapDO> response = scmSoap.getRepository2DataById(repoId);
    if (response.exception().isPresent()) {
      return new Response<>((ExceptionWrapper) response.exception().get());
    }
    return new Response<>(TO_REPODATA.apply(response.payload()));
  }

  private static class RepoDataTransformer implements
      Function<Optional<Repository2SoapDO>, Optional<RepositoryData>> {

    @Override
    public Optional<RepositoryData> apply(Optional<Repository2SoapDO> input) {
      // Present input becomes a RepositoryData7x and absent input stays absent, typed as the
      // RepositoryData interface.
      return input.isPresent() ? Optional.<RepositoryData>of(new RepositoryData7x(input.get()))
                               : Optional.<RepositoryData>absent();
    }
  }
}
