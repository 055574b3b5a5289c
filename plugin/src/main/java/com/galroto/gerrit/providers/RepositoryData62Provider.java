/*
 * Fetches a repository record by id through the SCM SOAP client and wraps it as RepositoryData62.
 * A failed call comes back as a new Response that carries the same exception and no payload. A
 * successful call maps its optional payload through the shared RepoDataTransformer, so an absent
 * record stays absent.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.RepositoryDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RepositoryData62Provider implements RepositoryDataProvider {
  /**
   * The transformer holds no state, so one static instance serves every call.
   */
  private static final RepoDataTransformer TO_REPODATA = new RepoDataTransformer();

  private final ScmSoap scmSoap;

  @Inject
  RepositoryData62Provider(ScmSoap scmSoap) {
    this.scmSoap = scmSoap;
  }

  @Override
  public Response<RepositoryData> get(String key) {
    Response<RepositoryDO> response = scmSoap.getRepositoryDataById(key);
    if (response.exception().isPresent()) {
      return new Response<>((ExceptionWrapper) response.exception().get());
    }
    return new Response<>(TO_REPODATA.apply(response.payload()));
  }

  private static class RepoDataTransformer implements
      Function<Optional<RepositoryDO>, Optional<RepositoryData>> {

    @Override
    public Optional<RepositoryData> apply(Optional<RepositoryDO> input) {
      // Present input is wrapped in RepositoryData62 and absent input maps to absent. The explicit
      // type argument makes the Optional's type the RepositoryData interface rather than the
      // concrete class.
      return input.isPresent() ? Optional.<RepositoryData>of(new RepositoryData62(input.get()))
          : Optional.<RepositoryData>absent();
    }
  }
}
