/*
 * Makes AbstractServiceFactory.create build one UserRefresher per given user name through
 * UserRefresher.Factory.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

/**
 * Hands UserRefresher.Factory to AbstractServiceFactory, which builds the refreshers.
 */
public class RefreshUserService extends AbstractServiceFactory {
  @Inject
  RefreshUserService(WebEnv syncEnv) {
    super(syncEnv, UserRefresher.Factory.class);
  }
}
