/*
 * Makes AbstractServiceFactory.create build one SshKeysRefresher per given user name through
 * SshKeysRefresher.Factory.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;

/**
 * Hands SshKeysRefresher.Factory to AbstractServiceFactory, which builds the refreshers.
 */
public class SshKeysService extends AbstractServiceFactory {
  @Inject
  SshKeysService(WebEnv syncEnv) {
    super(syncEnv, SshKeysRefresher.Factory.class);
  }
}
