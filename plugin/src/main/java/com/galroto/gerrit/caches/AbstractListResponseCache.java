/*
 * Keeps a string-keyed cache of single-row responses that is filled in bulk. One loader call
 * fetches the whole list, stores every row under its own key, and hands back only the row for the
 * requested key. getAll first requests a reserved key to trigger that bulk load, then returns
 * every cached value except the reserved entry. Subclasses supply the list fetcher, the converter
 * to an array and the key extractor through Loader.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Provider;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class AbstractListResponseCache<V>
    extends AbstractResponseCache<String, V> {

  /**
   * No row is expected to have this key. Loading it pulls the full list, and because no row
   * matches, the cached value for this key is a missing response.
   */
  private final static String ALL_KEY = "all-entries-key";
  private final Predicate<Map.Entry<String, Response<V>>> FILTER =
      new Predicate<Map.Entry<String, Response<V>>>() {

        @Override
        public boolean test(Map.Entry<String, Response<V>> t) {
          return !ALL_KEY.equals(t.getKey());
        }
      };

  AbstractListResponseCache(Class<? extends AbstractResponseCache<String, V>> clazz,
      LoadingCache<String, Response<V>> cache) {
    super(clazz, cache);
  }

  /**
   * If the reserved entry is already cached, no reload happens. The result is then just whatever
   * rows the cache still holds, which may be fewer than the full list after invalidate calls.
   */
  public Collection<Response<V>> getAll() {
    fillUpCache();
    ConcurrentMap<String, Response<V>> cachedData = cache.asMap();
    return cachedData.entrySet().stream().filter(FILTER)
        .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue())).values();
  }

  public void invalidate(String key) {
    cache.invalidate(key);
  }
  
  public void invalidateAll() {
    cache.invalidateAll();
  }
  
  private void fillUpCache() {
    get(ALL_KEY);
  }

  abstract static class Loader<V, R> extends CacheLoader<String, Response<V>> {

    interface Getter<R> {
      Response<R> get();
    }

    private final Getter<R> listGetter;
    private final Function<R, V[]> listToArrayTransformer;
    private final Function<V, String> keyGetter;
    private final Provider<LoadingCache<String, Response<V>>> cacheProvider;

    Loader(Getter<R> listGetter, Function<R, V[]> listToArrayTransformer,
        Function<V, String> keyGetter,
        Provider<LoadingCache<String, Response<V>>> cacheProvider) {
      this.listGetter = listGetter;
      this.listToArrayTransformer = listToArrayTransformer;
      this.keyGetter = keyGetter;
      this.cacheProvider = cacheProvider;
    }

    @Override
    public Response<V> load(final String key) throws Exception {
      final Response<R> response = listGetter.get();
      if (response.payload().isPresent()) {
        Response<V> result = Response.missing();
        final R rows = response.payload().get();
        final LoadingCache<String, Response<V>> cache = cacheProvider.get();
        for (V row : listToArrayTransformer.apply(rows)) {
          Response<V> payload = Response.withPayload(row);
          String rowKey = keyGetter.apply(row);
          if (key.equals(rowKey)) {
            result = payload;
          } else {
            cache.put(rowKey, payload);
          }
        }
        return result;
      }
      return Response.toErrorResponseOfType(response);
    }
  }
}
