/*
 * Service factory that builds a ProjectRefresher for each scheduled project id.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

public class RefreshProjectService extends AbstractServiceFactory {
  @Inject
  RefreshProjectService(WebEnv syncEnv) {
    super(syncEnv, ProjectRefresher.Factory.class);
  }
}
