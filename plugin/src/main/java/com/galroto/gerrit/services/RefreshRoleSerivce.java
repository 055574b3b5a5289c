/*
 * Makes AbstractServiceFactory.create build one RoleRefresher per given role id through
 * RoleRefresher.Factory.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

/**
 * Hands RoleRefresher.Factory to AbstractServiceFactory, which builds the refreshers.
 */
public class RefreshRoleSerivce extends AbstractServiceFactory {
  @Inject
  RefreshRoleSerivce(WebEnv syncEnv) {
    super(syncEnv, RoleRefresher.Factory.class);
  }
}
