/*
 * Wraps a persisted Guava cache as an append-only queue of serializable values keyed by decimal
 * counter strings "0", "1", "2" and so on. Values are added under the next counter value. They are
 * drained all at once by getAllAndInvalidate, which clears the cache and resets the counter, or
 * taken one at a time by key. The counter is rebuilt lazily from the stored keys. Keyed puts and
 * bulk reads from the Cache interface are rejected, and reads by key remove what they return.
 */
package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginH2CacheContainer<Value extends Serializable> implements
        Cache<String, Value> {
    private static final Logger LOG = LoggerFactory
            .getLogger(PluginH2CacheContainer.class);

    protected final Cache<String, Value> cache;

    /**
     * Stays null until getCounter first runs, which happens on the first add, drain or cleanUp.
     */
    protected AtomicInteger noOfEntries;

    /**
     * Builds the module that declares a persisted cache from String keys to the value class, with
     * maxValue as its maximum weight; maxValue is unboxed, so it must not be null.
     */
    public static <Value extends Serializable> PluginCacheInitializer.PluginCacheModule module(
            final Class<Value> clazz, final String cacheName,
            final Integer maxValue) {
        return new PluginCacheInitializer.PluginCacheModule() {

            @Override
            protected void configure() {
                persist(cacheName, String.class, clazz).maximumWeight(
                        maxValue.intValue());
            }

        };
    }

    public PluginH2CacheContainer(PluginCacheInitializer cacheInitializer,
            String cacheName, Class<Value> clazz) {
        cache = cacheInitializer.getCache(cacheName, String.class, clazz, this);
    }

    public String addToCache(Value value) {
        // Holding the cache lock makes taking the next key and storing under it one step, so two
        // concurrent adds never get the same key.
        synchronized (cache) {
            String key = String.valueOf(getCounter().getAndIncrement());
            cache.put(key, value);
            return key;
        }
    }

    /**
     * Takes a collection of values and stores them into the cache.
     * 
     * @return the stored values by their generated keys
     */
    public LinkedHashMap<String, Value> addToCache(Collection<Value> values) {
        LinkedHashMap<String, Value> valuesMap = new LinkedHashMap<String, Value>();
        synchronized (cache) {
            for (Value value : values) {
                // Keys follow the collection's iteration order: with the counter at 5, three
                // values get "5", "6" and "7". An empty collection adds nothing and returns an
                // empty map.
                valuesMap.put(String.valueOf(getCounter().getAndIncrement()),
                        value);
            }

            cache.putAll(valuesMap);
        }
        return valuesMap;
    }

    public ImmutableList<Value> getAllAndInvalidate() {
        List<Value> values = new ArrayList<Value>();
        synchronized (cache) {
            int entriesCount = getCounter().get();
            // Reads keys in order from "0" up to the counter minus one and skips keys already
            // taken by getAndInvalidate: with counter 3 and "1" taken, the result holds the values
            // of "0" and "2".
            for (int entry = 0; entry < entriesCount; entry++) {
                Value value = cache.getIfPresent(String.valueOf(entry));
                if (value != null) {
                    values.add(value);
                }
            }
            // clear cache and reset counter
            cleanUp();
        }

        ImmutableList<Value> result = ImmutableList.copyOf(values);
        return result;
    }

    /**
     * Returns a specific entity from the cache by key and invalidates it.
     * 
     * @return an entity with given key and invalidates it
     */
    public Optional<Value> getAndInvalidate(String key) {
        Value value = cache.getIfPresent(key);
        if (value != null) {
            cache.invalidate(key);
            return Optional.of(value);
        }
        return Optional.<Value> absent();
    }

    public ConcurrentMap<String, Value> asMap() {
        return cache.asMap();
    }

    // invalidates all entries and resets counter
    public void cleanUp() {
        synchronized (cache) {
            getCounter().set(0);
            cache.invalidateAll();
            cache.cleanUp();
        }
    }

    /** FORBIDDEN OPERATIONS */
    public Value get(String key, Callable<? extends Value> valueLoader)
            throws ExecutionException {
        // The return after the throwing helper is never reached; the compiler requires it because
        // the helper is declared void.
        throwUnsupportedOperaiton("get");
        return null;
    }

    public ImmutableMap<String, Value> getAllPresent(Iterable<?> keys) {
        throwUnsupportedOperaiton("getAllPresent");
        return null;
    }

    /**
     * Unlike a plain cache, this read removes the entry, because it delegates to getAndInvalidate.
     */
    public Value getIfPresent(Object key) {
        Optional<Value> value = getAndInvalidate(key.toString());
        return value.isPresent() ? value.get() : null;
    }

    public void invalidate(Object key) {
        getAndInvalidate(key.toString());
    }

    public void invalidateAll() {
        cleanUp();
    }

    public void invalidateAll(Iterable<?> keys) {
        throwUnsupportedOperaiton("invalidateAll with Iterable");
    }

    public void put(String key, Value value) {
        throwUnsupportedOperaiton("put");
    }

    public void putAll(Map<? extends String, ? extends Value> entries) {
        throwUnsupportedOperaiton("putAll");
    }

    @Override
    public long size() {
        return cache.size();
    }

    public CacheStats stats() {
        return cache.stats();
    }

    protected AtomicInteger getCounter() {
        synchronized (cache) {
            if (noOfEntries != null) {
                return noOfEntries;
            }
            int entriesCount = 0;
            // Counts consecutive present keys from "0" and stops at the first missing one: stored
            // keys "0", "1" and "2" give a counter of 3, and an empty cache gives 0.
            for (; (entriesCount < Integer.MAX_VALUE)
                    && (cache.getIfPresent(String.valueOf(entriesCount)) != null); entriesCount++)
                ;
            // Reached only if every key from "0" to Integer.MAX_VALUE minus one is present; the
            // counter then stays unset and the exception goes to the caller.
            if (entriesCount >= Integer.MAX_VALUE) {
                RuntimeException ex = new RuntimeException(
                        "Maximum no of entries exceeded Integer.MAX_VALUE. Additional objects will not be cached.");
                LOG.error("This should never happened", ex);
                throw ex;
            }
            noOfEntries = new AtomicInteger(entriesCount);
            return noOfEntries;
        }
    }

    void throwUnsupportedOperaiton(String operation)
            throws UnsupportedOperationException {
        String msg = String.format("Unsupported operation: %s", operation);
        throw new UnsupportedOperationException(msg);
    }
}
