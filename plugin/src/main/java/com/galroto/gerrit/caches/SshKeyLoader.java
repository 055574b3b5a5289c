/*
 * Turns the authorized-keys text that TeamForge returns for a user name into a set of PublicKey,
 * using ResponseSshKeyToPublicKeyConverter. Each call makes one TeamForge request and builds a
 * fresh set.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.ResponseSshKeyToPublicKeyConverter;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Sets;

import java.security.PublicKey;
import java.util.Collections;
import java.util.Set;

/**
 * Loads a user's public SSH keys from TeamForge into a mutable set. When TeamForge gives no answer
 * it returns UserSshKeyCache.EXCEPTION_VALUE, which UserSshKeyCache does not keep.
 */
public class SshKeyLoader extends CacheLoader<String, Set<PublicKey>> {
  private final ScmSoap scmSoap;
  private final ResponseSshKeyToPublicKeyConverter toPublicKeys;

  SshKeyLoader(ScmSoap scmSoap, ResponseSshKeyToPublicKeyConverter toPublicKeys) {
    this.scmSoap = scmSoap;
    this.toPublicKeys = toPublicKeys;
  }

  @Override
  public Set<PublicKey> load(String username) throws Exception {
    Response<String> rawKeys = scmSoap.getAuthorizedKeyForUser(username);
    // Only an exception marks failure. A response with neither exception nor payload gives an
    // empty set, meaning the user has no keys.
    if (rawKeys.exception().isPresent()) {
      Response.logError(UserSshKeyCache.LOG, rawKeys, "Loading SSH keys of {} failed", username);
      return UserSshKeyCache.EXCEPTION_VALUE;
    }
    // Synchronized so the set can be read and changed from several threads once it is cached.
    Set<PublicKey> keys = Collections.synchronizedSet(Sets.<PublicKey>newHashSet());
    if (rawKeys.payload().isPresent()) {
      // Copying into a HashSet drops duplicate keys before they are added.
      keys.addAll(Sets.newHashSet(toPublicKeys.convert(rawKeys)));
    }
    return keys;
  }
}
