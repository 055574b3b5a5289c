/*
 * Unit test of CredentialsCache backed by a key cache whose loader always yields
 * UserSshKeyCache.EXCEPTION_VALUE, as when TeamForge cannot give keys. It checks that a key added
 * for alice does not verify for bob.
 */
package com.galroto.gerrit.caches;

import static com.google.common.truth.Truth.assertThat;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Set;

import org.junit.Test;

public class CredentialsCacheTest {

  /**
   * While TeamForge cannot be asked for keys, a key added for one user must not verify another.
   */
  @Test
  public void keyAddedWhileKeysCannotBeLoadedStaysWithItsUser() throws Exception {
    LoadingCache<String, Set<PublicKey>> keys = CacheBuilder.newBuilder().build(
        CacheLoader.from(username -> UserSshKeyCache.EXCEPTION_VALUE));
    CredentialsCache credentials = new CredentialsCache(new UserSshKeyCache(keys),
        CacheBuilder.newBuilder().<String, String>build(), true);
    // A fresh RSA key each run; only which user it was added for matters.
    PublicKey aliceKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();

    credentials.addKey("alice", aliceKey);

    assertThat(credentials.verify("bob", aliceKey)).isFalse();
  }
}
