/*
 * Reduces a repository path to its last segment, which is used as the repository name, for either
 * a SOAP row or a RepositoryData.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.inject.Singleton;

import java.util.function.Function;

@Singleton
public class RepoDataToRepoNameConverter implements
        Function<RepositorySoapRow, String> {

    @Override
    public String apply(final RepositorySoapRow repo) {
      String path = repo.getRepositoryPath();
      return apply(path);
    }

    public String apply(final RepositoryData repoSoapDO) {
      String gitRepositoryPath = repoSoapDO.getRepositoryDirectory();
      return apply(gitRepositoryPath);
    }

    private String apply(String gitRepositoryPath) {
      int slashPos = gitRepositoryPath.lastIndexOf('/');
      // Only a slash after position 0 cuts the path. "a/b/repo" gives "repo", "a/b/" gives "", and
      // "/repo" stays "/repo" because its only slash is at index 0.
      if (slashPos > 0) {
        gitRepositoryPath = gitRepositoryPath.substring(slashPos + 1);
      }
      return gitRepositoryPath;
    }
}
