/*
 * Read-only view of a repository record, plus generic provider interfaces. Their type parameter
 * lets each implementation compute history protection, category and params from its own concrete
 * RepositoryData class.
 */
package com.galroto.gerrit.providers;

import com.google.common.collect.Multimap;

public interface RepositoryData {
  String getId();
  String getSystemId();
  String getProjectId();
  String getDescription();
  String getRepositoryDirectory();
  String getPath();
  String getTitle();
  boolean getIdRequiredOnCommit();
  boolean getHistoryProtection();
  String getRepoCategory();
  Multimap<String, String> getRepoParams();

  interface HistoryProtectionProvider<R extends RepositoryData> {
    boolean get(R repositoryData);
  }

  interface RepoCategoryProvider<R extends RepositoryData> {
    String DEFAULT_CATEGORY = "default";
    String get(R repositoryData);
  }

  interface RepoParamsProvider<R extends RepositoryData> {
    Multimap<String, String> get (R repositoryData);
  }
}
