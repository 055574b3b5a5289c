/*
 * Wraps a Guava LoadingCache whose values are TeamForge Responses. Subclasses pass in their class
 * for the logger and the injected cache, and callers go through get.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.LoadingCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the caches holding TeamForge Responses. get never throws: a failed load comes back as an
 * error Response and is not kept, so the next get tries again.
 */
public abstract class AbstractResponseCache<K, V> {
  private final Logger log;
  protected final LoadingCache<K, Response<V>> cache;

  protected AbstractResponseCache(Class<? extends AbstractResponseCache<K, V>> clazz,
      LoadingCache<K, Response<V>> cache) {
    this.log = LoggerFactory.getLogger(clazz);
    this.cache = cache;
  }

  public Response<V> get(K key) {
    try {
      // getUnchecked wraps checked loader exceptions in an unchecked exception, so this catch
      // covers every failed load.
      return cache.getUnchecked(key);
    } catch (RuntimeException e) {
      log.error("Loading {} failed", key, e);
      // The caught exception becomes an error Response for the caller, after it has been logged
      // with the key.
      return new Response<>(e);
    }
  }
}
