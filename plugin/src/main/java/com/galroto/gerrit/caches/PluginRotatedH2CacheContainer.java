package com.galroto.gerrit.caches;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Provider;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a cache that is having a maximum size. Entries are added to it
 * in a FIFO manner. If the maximum size of the cache is reached, then the oldest values are going to be overwritten.
 *
 * @param <Value> - the type or value added to the cache as serializable.
 */
public class PluginRotatedH2CacheContainer<Value extends Serializable> extends PluginH2CacheContainer<Value> {
  private static final Logger LOG = LoggerFactory.getLogger(PluginRotatedH2CacheContainer.class);

  private final Provider<CacheParameters> paramsProvider;
  private final Integer maxValue;
  private final String headName;
  private final String tailName;

  /**
   * PluginRotatedH2CacheContainer constructor.
   *
   * @param cacheInitializer base initializer.
   * @param cacheName name of the cache
   * @param clazz class of the generic type
   * @param paramsProvider provider of the cache parameters storing head and tail
   * @param maxValue maximum number of entries in the cache
   */
  public PluginRotatedH2CacheContainer(PluginCacheInitializer cacheInitializer,
      String cacheName,
      Class<Value> clazz,
      Provider<CacheParameters> paramsProvider,
      Integer maxValue) {
    super(cacheInitializer, cacheName, clazz);
    this.paramsProvider = paramsProvider;
    this.maxValue = maxValue;

    // Head and tail are stored in the shared parameters table, so each cache gets its own pair of
    // keys, e.g. cache "events" uses "events_head" and "events_tail".
    headName = cacheName + "_head";
    tailName = cacheName + "_tail";
  }

  /**
   * Adds new entry to this.cache.
   * Calls super.addToCache(Value value);
   * Stores the new tail in the cache parameters.
   * Warn about cache full due to overwritten items.
   *
   * @param value to be added to the cache.
   * @return the key of the newly added value.
   */
  @Override
  public String addToCache(Value value) {
    // Every method that reads or moves head and tail locks the same cache object, so an insert and
    // the stored tail are updated together.
    synchronized (cache) {
      String key = super.addToCache(value);
      // The tail is stored after every insert because getCounter starts from this stored value
      // when the counter is first created.
      setParameter(tailName, noOfEntries.get());

      int head = getHead();
      int tail = noOfEntries.get();

      // The tail is now one past the head, so the slot just filled was the head slot, which held
      // the oldest entry. A head of 0 is skipped because head 0 and tail 1 is also the first
      // insert into an empty cache.
      if (head != 0 && tail == head + 1) {
        LOG.info("Cache with: {} entries is full. Entries are going to be ovrwritten.", maxValue);
      }
      return key;
    }
  }
  /**
   * Adds new entries to this.cache.
   * Calls super.addToCache(Collection<Value> newEntries);
   * Stores the new tail in the cache parameters.
   * Warn about cache full due to overwritten items.
   *
   * @param newEntries to be added to the cache.
   * @return the newly added values by their keys.
   */
  @Override
  public LinkedHashMap<String, Value> addToCache(Collection<Value> newEntries) {
    synchronized (cache) {
      // The tail is kept from before the batch so a wrap past the head can be detected afterwards.
      int oldTail = getCounter().get();

      LinkedHashMap<String, Value> result = super.addToCache(newEntries);
      // This goes through getCounter rather than noOfEntries so the reset at maxValue applies. A
      // batch ending exactly at maxValue stores tail 0.
      setParameter(tailName, getCounter().get());

      int tail = getCounter().get();
      int head = getHead();

      if (tail > head) {
        // Entries were overwritten if the batch is larger than the free slots up to the end, or if
        // the head lies ahead of the old tail. Example: maxValue 10, oldTail 8, 3 new entries
        // gives 3 > 2.
        if (result.size() > (maxValue - oldTail) || head > oldTail) {
          LOG.info("Cache with: {} entries is full. Entries are going to be ovrwritten.", maxValue);
        }
      }
      return result;
    }
  }

  /**
   * Returns (values) all entries from the cache sorted by time ascending.
   * Cleans up the cache.
   *
   * @return all cache entry sorted by time ascending.
   */
  @Override
  public ImmutableList<Value> getAllAndInvalidate() {
    synchronized (cache) {
      // The entries are read before cleanUp, because cleanUp sets head and tail to 0 and getAll
      // treats that state as empty.
      ImmutableMap<String, Value> values = getAll();
      cleanUp();
      return ImmutableList.copyOf(values.values());
    }
  }

  /**
   * Clean up for the cache.
   * Invalidates this.cache created from guava librar.
   * Updates the insertion counter to 0 and the tail and head counters in the cache
   * params table.
   */
  @Override
  public void cleanUp() {
    synchronized (cache) {
      super.cleanUp();
      // Head and tail are both set to 0, the only state that getAll reads as empty.
      setParameter(headName, 0);
      setParameter(tailName, 0);
    }
  }

  /**
   * Returns the content of the cache in a ordered fashion, from head to tail.
   * Example: a full cache of 7 entries with head and tail at 4
   * returns the entries with ids 4,5,6,0,1,2,3 in this order.
   *
   * @return a map with all cache entries in the correct time order
   */
  public ImmutableMap<String, Value> getAll() {
    LinkedHashMap<String, Value> values = new LinkedHashMap<>();

    synchronized (cache) {
      int tail = getCounter().get();
      int head = getHead();

      // There is no wrap, so the entries run straight from head to tail - 1.
      if (head < tail) {
        for (int entry = head; entry < tail; entry++) {
          Value value = cache.getIfPresent(String.valueOf(entry));
          // Keys the underlying cache no longer holds are skipped, so the result can be shorter
          // than the distance from head to tail.
          if (value != null) {
            values.put(String.valueOf(entry), value);
          }
        }
      } else if (!(head == tail && head == 0)) {
        for (int entry = head; entry < maxValue; entry++) {
          Value value = cache.getIfPresent(String.valueOf(entry));
          if (value != null) {
            values.put(String.valueOf(entry), value);
          }
        }
        for (int entry = 0; entry < tail; entry++) {
          Value value = cache.getIfPresent(String.valueOf(entry));
          if (value != null) {
            values.put(String.valueOf(entry), value);
          }
        }
      }
    }

    // The copy keeps the LinkedHashMap's insertion order, so the result stays ordered from head to
    // tail.
    return ImmutableMap.copyOf(values);
  }

  /**
   * Get the value associated with the key from the cache.
   * If the value is present it is invalidated.
   * Synchronized effect so no code from outside can be executed in between.
   * Increments the head counter in the cache params table to keep track of the correct head of the cache.
   * Checks if the cache is now empty so it can be cleaned up.
   *
   * @param key of the value to be retrieved and invalidate from this.cache
   * @return Optional of the element associated with the key.
   */
  @Override
  public Optional<Value> getAndInvalidate(String key) {
    synchronized (cache) {
      Optional<Value> result = super.getAndInvalidate(key);

      // The head moves forward by one only when something was actually removed.
      if (result.isPresent()) {
        int tail = getCounter().get();
        int head = (getHead() + 1) % maxValue;

        // When the head catches up with the tail, the cache is reset to 0/0 instead of storing
        // head == tail. getAll would read a non-zero head == tail as a full, wrapped cache.
        if (tail == head) {
          cleanUp();
        } else {
          setParameter(headName, head);
        }
      }

      return result;
    }
  }

  /**
   * Returns the insertion counter for cache entries.
   * Makes sure that when reading from the index we start from the head and when we insert,
   *            we start at tail - which are modulo max value of the cache.
   * The counter is read from the cache params table only when it is not yet initialized;
   * when it reaches the max value it is reset to 0.
   *
   * @return insertion counter.
   */
  @Override
  protected AtomicInteger getCounter() {
    synchronized (cache) {
      if (noOfEntries != null) {
        // The counter runs from 0 to maxValue - 1. When it reaches maxValue it wraps to 0, and the
        // tail is stored at once so a restart also resumes at 0.
        if (maxValue.equals(noOfEntries.get())) {
          noOfEntries.set(0);
          setParameter(tailName, 0);
        }
        return noOfEntries;
      }

      // This runs only on the first call. If either stored value is missing, both are reset and
      // counting starts at 0.
      Optional<Integer> head = paramsProvider.get().getParameter(headName);
      Optional<Integer> tail = paramsProvider.get().getParameter(tailName);

      if (!head.isPresent() || !tail.isPresent()) {
        setParameter(headName, 0);
        setParameter(tailName, 0);
        tail = Optional.of(0);
      }

      noOfEntries = new AtomicInteger(tail.get());
      return noOfEntries;
    }
  }

  /**
   * Returns the head of the cache.
   *
   * @return the param value from the cache params table
   */
  private Integer getHead() {
    Optional<Integer> head = paramsProvider.get().getParameter(headName);
    if (head.isPresent()) {
      return head.get();
    }

    // A missing head is written as 0 so that later reads find a stored value.
    setParameter(headName, 0);
    return 0;
  }

  /**
   * Sets the param in the cache params table.
   * @param param to be set.
   * @param value the new value.
   */
  private void setParameter(String param, Integer value) {
    paramsProvider.get().setParameter(param, value);
  }
}
