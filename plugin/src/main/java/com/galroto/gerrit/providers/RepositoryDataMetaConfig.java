/*
 * Presents one repository as RepositoryData by combining two lazily loaded sources. The project id
 * comes first from repository metadata, looked up by the repository's name from RepoNameCache.
 * Every other field comes from the record fetched through the provider that
 * RepositoryDataProviderProvider returns, as does the project id when metadata yields none. Both
 * results are kept in mutable fields, so one remote fetch serves all later getters on the
 * instance.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class RepositoryDataMetaConfig implements RepositoryData {

  /**
   * This is an assisted-injection factory: callers supply only the repository id, and Guice fills
   * in the other dependencies.
   */
  public interface Factory {
    RepositoryDataMetaConfig create(String repoId);
  }

  private final String repoId;
  private final RepoNameCache repoNameCache;
  private final TeamForgeRepoMetaDataProvider tfRepoMetaProvider;
  private final RepositoryDataProviderProvider repoDataProviderPovider;

  private String projectId;
  /**
   * Holds the fetched record once it is loaded, and stays null until the first getter that needs
   * it.
   */
  private RepositoryData repoDataFromTF;

  @Inject
  RepositoryDataMetaConfig(RepoNameCache repoNameCache,
      TeamForgeRepoMetaDataProvider tfRepoMetaProvider,
      RepositoryDataProviderProvider repoDataProviderProvider,
      @Assisted String repoId) {
    this.repoId = repoId;
    this.repoNameCache = repoNameCache;
    this.tfRepoMetaProvider = tfRepoMetaProvider;
    this.repoDataProviderPovider = repoDataProviderProvider;
  }

  @Override
  public String getId() {
    // Answered from the constructor argument, so it never triggers the remote fetch.
    return repoId;
  }

  @Override
  public String getSystemId() {
    return getRepoData().getSystemId();
  }

  @Override
  public String getProjectId() {
    // The metadata path needs two hits, first id to name and then name to metadata; a miss in
    // either leaves projectId null.
    if (projectId == null) {
      Optional<String> repoName = repoNameCache.get(repoId);
      if (repoName.isPresent()) {
        Optional<TeamForgeRepoMetaData> metaData = tfRepoMetaProvider.get(repoName.get());
        if (metaData.isPresent()) {
          projectId = metaData.get().getProjectId();
        }
      }
      // An empty id from metadata counts as missing, so the remote record is consulted. If that
      // also gives null, the field stays null and the lookups repeat on the next call.
      if (Strings.isNullOrEmpty(projectId)) {
        projectId = getRepoData().getProjectId();
      }
    }
    return projectId;
  }

  @Override
  public String getDescription() {
    return getRepoData().getDescription();
  }

  @Override
  public String getRepositoryDirectory() {
    return getRepoData().getRepositoryDirectory();
  }

  @Override
  public String getPath() {
    return getRepoData().getPath();
  }

  @Override
  public String getTitle() {
    return getRepoData().getTitle();
  }

  @Override
  public boolean getIdRequiredOnCommit() {
    return getRepoData().getIdRequiredOnCommit();
  }

  @Override
  public boolean getHistoryProtection() {
    return getRepoData().getHistoryProtection();
  }

  @Override
  public String getRepoCategory() {
    return getRepoData().getRepoCategory();
  }

  @Override
  public Multimap<String, String> getRepoParams() {
    return getRepoData().getRepoParams();
  }

  private RepositoryData getRepoData() {
    if (repoDataFromTF == null) {
      // The provider is resolved when data is first loaded, not at construction.
      Response<RepositoryData> repoDataResp = repoDataProviderPovider.get().get(repoId);
      if (repoDataResp.payload().isPresent()) {
        repoDataFromTF = repoDataResp.payload().get();
      } else {
        // With no payload, the failure goes to Response.throwRuntimeException with a message
        // naming the repository id. Nothing is stored, so a later call tries the fetch again.
        String msg = String.format("Cannot get repository data for %s from TeamForge", repoId);
        Response.throwRuntimeException(msg, repoDataResp);
      }
    }
    return repoDataFromTF;
  }
}
