/*
 * Guice provider that builds a new SshKeyLoader on each get from the injected ScmSoap and
 * converter. SshKeyLoader's constructor is package-private and has no @Inject, so this is how
 * injection obtains one.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.ResponseSshKeyToPublicKeyConverter;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * Gives the loader of the public_key cache.
 */
@Singleton
class SshKeyLoaderProvider implements Provider<SshKeyLoader> {
  private final ScmSoap scmSoap;
  private final ResponseSshKeyToPublicKeyConverter toPublicKeys;

  @Inject
  SshKeyLoaderProvider(ScmSoap scmSoap, ResponseSshKeyToPublicKeyConverter toPublicKeys) {
    this.scmSoap = scmSoap;
    this.toPublicKeys = toPublicKeys;
  }

  @Override
  public SshKeyLoader get() {
    return new SshKeyLoader(scmSoap, toPublicKeys);
  }
}
