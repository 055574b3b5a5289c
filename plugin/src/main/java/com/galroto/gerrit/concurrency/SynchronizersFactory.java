package com.galroto.gerrit.concurrency;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * Hands out one lock object per key. Equal keys share an object only while its cache entry lives.
 * Once an entry expires, the next get returns a new object, even if a thread still holds the old
 * one.
 */
public class SynchronizersFactory {

    public static class Builder {

        /**
         * Marks an expiry as unset. The builder never accepts a negative value, so only this
         * marker skips an expiry.
         */
        private static final int NOT_USE = -1;

        private int expireAfterAccessValue = NOT_USE;
        private TimeUnit expireAfterAccessTimeUnit;

        private int expireAfterWriteValue = NOT_USE;
        private TimeUnit expireAfterWriteTimeUnit;

        /**
         * Specifies that each entry should be automatically removed from the cache once a fixed duration has elapsed
         * after the entry's creation, the most recent replacement of its value, or its last access.
         */
        public Builder setExpireAfterAccess(final int timeValue, final TimeUnit timeUnit) {
            // Zero is allowed, but then entries are not kept, and every get returns a new lock.
            Preconditions.checkArgument(timeValue >= 0,"expireAfterAccess value must not be negative");

            this.expireAfterAccessValue    = timeValue;
            this.expireAfterAccessTimeUnit = timeUnit;

            return this;
        }

        /**
         * Specifies that each entry should be automatically removed from the cache once a fixed duration has elapsed
         * after the entry's creation, or the most recent replacement of its value.
         */
        public Builder setExpireAfterWrite(final int timeValue, final TimeUnit timeUnit) {
            Preconditions.checkArgument(timeValue >= 0,"expireAfterWrite value must not be negative");

            this.expireAfterWriteValue    = timeValue;
            this.expireAfterWriteTimeUnit = timeUnit;

            return this;
        }

        public SynchronizersFactory build() {
            return new SynchronizersFactory(
                    this.expireAfterWriteValue,
                    this.expireAfterWriteTimeUnit,
                    this.expireAfterAccessValue,
                    this.expireAfterAccessTimeUnit
            );
        }
    }

    /**
     * Keys are matched by equals and hashCode.
     */
    private final LoadingCache<Object, Object> synchronizers;

    /**
     * No expiry at all, so each key's lock object is kept for the life of this factory.
     */
    public SynchronizersFactory() {
        this(
                Builder.NOT_USE, TimeUnit.SECONDS,
                Builder.NOT_USE, TimeUnit.SECONDS
        );
    }

    private SynchronizersFactory(
            final int expireAfterWriteValue, final TimeUnit expireAfterWriteTimeUnit,
            final int expireAfterAccessValue, final TimeUnit expireAfterAccessTimeUnit
    ) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();

        // When both limits are set, an entry expires at whichever comes first.
        if(expireAfterWriteValue >= 0) {
            cacheBuilder = cacheBuilder.expireAfterWrite(expireAfterWriteValue, expireAfterWriteTimeUnit);
        }

        if(expireAfterAccessValue >= 0) {
            cacheBuilder = cacheBuilder.expireAfterAccess(expireAfterAccessValue, expireAfterAccessTimeUnit);
        }

        synchronizers = cacheBuilder.build(new CacheLoader<Object, Object>(){
            @Override
            public Object load(Object key) throws Exception {
                // Loading is atomic, so concurrent first requests for equal keys receive the same
                // object.
                return new Object();
            }
        });
    }

    public Object get(Object key) {
        // getUnchecked is used because the loader throws no checked exception.
        return synchronizers.getUnchecked(key);
    }
}
