package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.CredentialCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.collect.Sets;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Formatter;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Cache of Public SSH Keys and passwords mapped to their user names.
 *
 */
@Singleton
public class CredentialsCache {

  private static final Logger LOG = LoggerFactory.getLogger(CredentialsCache.class);
  private static final String PASSWORD_CACHE_NAME = "password";
  public static final String KEY_CACHE_NAME = "public_key";
  /**
   * PBKDF2 settings: 10000 iterations, a 160-bit derived key (20 bytes, 40 hex characters) and a
   * 16-byte salt.
   */
  private static final String PASSWORD_HASH_ALGORITHM = "PBKDF2WithHmacSHA1";
  private static final int PASSWORD_HASH_ITERATIONS = 10000;
  private static final int PASSWORD_HASH_LENGTH = 160;
  private static final int PASSWORD_SALT_LENGTH = 16;
  /**
   * When false, every store and invalidate does nothing and every verify returns false.
   */
  private final boolean isEnabled;
  private final MessageDigest sha1Crypt;
  private final byte[] passwordSalt;
  private final UserSshKeyCache pubKeyCache;
  private final Cache<String, String> passwordCache;

  public interface Loader {
    Iterable<PublicKey> load(String key);
  }

  /**
   * Both caches expire entries credentialsCacheTimeout seconds after they are written. The key
   * cache loads missing users through SshKeyLoader.
   */
  public static CacheModule module(long credentialsCacheTimeout) {
    return new CacheModule() {

      @Override
      protected void configure() {
        install(GerritVisibleLoadingCacheHelper.module(KEY_CACHE_NAME, String.class,
            new TypeLiteral<Set<PublicKey>>() {}, SshKeyLoader.class, credentialsCacheTimeout));
        install(GerritVisibleLoadingCacheHelper.module(PASSWORD_CACHE_NAME, String.class,
            String.class, credentialsCacheTimeout));
      }
    };
  }

  /**
   * Creates a new cache of Public SSH Keys and its owner's username.
   *
   * @param pubKeyCache of public SSH keys that it uses to lookup public keys for a given username.
   * @param passwordCache of username and passwords
   * @param isEnabled flag indicating if the credential cache will store and verify values or
   *        do nothing
   */
  @Inject
  public CredentialsCache(UserSshKeyCache pubKeyCache,
      @Named(PASSWORD_CACHE_NAME) Cache<String, String> passwordCache,
      @CredentialCache boolean isEnabled) {
    this.pubKeyCache = pubKeyCache;
    this.passwordCache = passwordCache;
    this.isEnabled = isEnabled;
    try {
      this.sha1Crypt = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Cannot find algorithm provider for SHA-1", e);
    }
    // The salt is random per instance and made once here. Hashes are therefore comparable only
    // within the same instance.
    this.passwordSalt = new byte[PASSWORD_SALT_LENGTH];
    new SecureRandom().nextBytes(this.passwordSalt);
  }

  /**
   * Adds a username and its associated password to the cache. The password will be hashed with
   * salted PBKDF2 (HMAC-SHA-1) before being stored in the cache.
   * 
   * @param username the value used as the cache key
   * @param password the value associated with the username key
   */
  public void put(String username, String password) {
    // If hashing fails, nothing is stored and any existing entry is kept. A null password throws
    // NullPointerException in digest.
    if(isEnabled) {
      String encrupted = encrypt(password);
      if (!Strings.isNullOrEmpty(encrupted)) {
        passwordCache.put(username, encrupted);
      }
    }
  }

  /**
   * Adds a single public SSH key and its associated username to the cache.
   *
   * @param username the value used as the cache key.
   * @param pubPubKey the value associated with the username key.
   */
  public void addKey(String username, PublicKey pubPubKey) {
    if(isEnabled) {
      // get loads the user's keys through the cache loader if absent. The key is then added to the
      // returned set in place, so the cached set must be mutable.
      pubKeyCache.get(username).add(pubPubKey);
    }
  }

  /**
   * Adds all public SSH keys and their associated username to the cache if the username has not yet
   * any public key registered.
   *
   * @param username the value used as the cache key.
   * @param keyLoader a Loader that will provide the public keys
   */
  public void addAllKeysIfNoneIsPresent(String username, Loader keyLoader) {
    if(isEnabled) {
      // getIfPresent does not trigger a load. An entry already present, even an empty set, counts
      // as having keys and skips the loader.
      Set<PublicKey> cachedKeys = pubKeyCache.getIfPresent(username);
      if (cachedKeys != null) {
        return;
      }
      // keyLoader must not be null. get first loads through the cache loader, and the supplied
      // keys are then added to that set.
      final Iterable<PublicKey> allKeys = Preconditions.checkNotNull(keyLoader).load(username);
      pubKeyCache.get(username).addAll(Sets.newHashSet(allKeys));
    }
  }

  /**
   * Verifies credentials for a given username and password pair in the cache. The password will be
   * hashed with salted PBKDF2 (HMAC-SHA-1) before being checked in the cache. The password must be
   * hashed to match the corresponding hash value of the given password in the cache.
   * 
   * @param username the value used as the cache key.
   * @param password the value associated with the username key.
   * @return {@code true} if the hash of the password of the given username matches
   *         {@code password}; {@code false} otherwise or if the credential cache is disabled.
   */
  public boolean verify(String username, String password) {
    if(isEnabled) {
      String cachedPassword = passwordCache.getIfPresent(username);
      // A missing or empty entry fails. The given password is hashed with the same salt and
      // compared as hex; if hashing fails, encrypt returns null and the comparison is false.
      return !Strings.isNullOrEmpty(cachedPassword) && cachedPassword.equals(encrypt(password));
    } else {
      return false;
    }
  }

  /**
   * Verifies credentials for a given username and SSH key pair in the cache.
   *
   * @param username the value used as the cache key
   * @param pubPubKey the value associated with the username key
   * @return {@code true} if the public key of the given username matches {@code pubPubKey}; and
   *         {@code false} otherwise or if the credential cache is disabled.
   */
  public boolean verify(String username, PublicKey pubPubKey) {
    if(isEnabled) {
      // Uses get, not getIfPresent, so a missing entry is loaded through SshKeyLoader before the
      // check.
      Set<PublicKey> cachedPubKey = pubKeyCache.get(username);
      return cachedPubKey != null && cachedPubKey.contains(pubPubKey);
    } else {
      return false;
    }
  }

  /**
   * Removes the public SSH key and password associated with {@code username}.
   * 
   * @param username the key whose mapping is to be removed from the cache
   */
  public void invalidate(String username) {
    if (isEnabled) {
      pubKeyCache.invalidate(username);
      passwordCache.invalidate(username);
    }
  }

  /**
   * Hex-encodes the derived key as two lowercase digits per byte; for example, the bytes 0x0a and
   * 0xff give "0aff". Returns null when hashing failed.
   */
  private String encrypt(String password) {
    byte[] digest = digest(password);
    if (digest == null) {
      return null;
    }
    try (Formatter formatter = new Formatter()) {
      for (byte b : digest) {
        formatter.format("%02x", b);
      }
      return formatter.toString();
    }
  }

  /**
   * The finally block clears the spec's copy of the password on both success and failure.
   */
  private synchronized byte[] digest(String password) {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), passwordSalt,
        PASSWORD_HASH_ITERATIONS, PASSWORD_HASH_LENGTH);
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(PASSWORD_HASH_ALGORITHM);
      return factory.generateSecret(spec).getEncoded();
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      LOG.error("Cannot hash password", e);
      return null;
    } finally {
      spec.clearPassword();
    }
  }
}
