/*
 * Caches namespace ids looked up by key through the SOAP integration-data service. The loader
 * turns a reply with a payload into a present Optional and any other reply into an empty one,
 * logging why. get then invalidates empty results, so a namespace that is not yet known is looked
 * up again on the next call instead of staying cached as absent.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.IntegrationDataSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataNamespacesCache {
  private static final Logger LOG = LoggerFactory.getLogger(DataNamespacesCache.class);
  private static final String CACHE_NAME = "tf_data_namespaces";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
      new TypeLiteral<Optional<String>>() {}, Loader.class);

  private final LoadingCache<String, Optional<String>> cache;

  @Inject
  DataNamespacesCache(@Named(CACHE_NAME) LoadingCache<String, Optional<String>> cache) {
    this.cache = cache;
  }

  /**
   * Shortcut for the namespace registered under the webhooks key.
   */
  public Optional<String> getWebhooksNamespace() {
    return get("scm.webhooks");
  }

  /**
   * Example: the first get("x") fails, so empty is returned and the entry removed. A second
   * get("x") calls the SOAP service again, and once it returns an id, that id stays cached.
   */
  public Optional<String> get(String key) {
    final Optional<String> id = cache.getUnchecked(key);
    if (!id.isPresent()) {
      cache.invalidate(key);
    }
    return id;
  }

  static class Loader extends CacheLoader<String, Optional<String>> {
    private final IntegrationDataSoap soap;

    @Inject
    Loader(IntegrationDataSoap soap) {
      this.soap = soap;
    }

    @Override
    public Optional<String> load(String key) throws Exception {
      final Response<String> id = soap.getNamespaceId(key);
      if (id.payload().isPresent()) {
        return id.payload().toJavaUtil();
      }
      // A missing namespace is logged only at debug level. Failures carrying an exception go
      // through Response.logError. Other non-payload replies return empty without logging.
      if (id.isMissing()) {
        LOG.debug("Namespace {} is not yet created or was just removed", key);
      } else if (id.exception().isPresent()) {
        Response.logError(LOG, id, "Getting namespace {} failed", key);
      }
      return Optional.empty();
    }
  }
}
