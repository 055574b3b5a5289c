/*
 * Contract for looking up a repository's data by id, returning a Response that holds the data or
 * an error.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.Response;

public interface RepositoryDataProvider {

  Response<RepositoryData> get(String repoId);
}
