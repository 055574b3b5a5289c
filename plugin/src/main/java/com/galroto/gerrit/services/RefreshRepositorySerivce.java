/*
 * Service factory that builds a RepositoryRefresher for each scheduled repository id.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class RefreshRepositorySerivce extends AbstractServiceFactory {
  @Inject
  RefreshRepositorySerivce(WebEnv syncEnv) {
    super(syncEnv, RepositoryRefresher.Factory.class);
  }
}
