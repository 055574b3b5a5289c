/*
 * Makes AbstractServiceFactory.create build one UserGroupRefresher per given parameter through
 * UserGroupRefresher.Factory.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

/**
 * Hands UserGroupRefresher.Factory to AbstractServiceFactory, which builds the refreshers.
 */
public class RefreshUserGroupService extends AbstractServiceFactory {
  @Inject
  RefreshUserGroupService(WebEnv syncEnv) {
    super(syncEnv, UserGroupRefresher.Factory.class);
  }
}
