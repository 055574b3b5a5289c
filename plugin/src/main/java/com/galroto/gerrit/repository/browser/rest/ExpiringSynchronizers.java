package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.TimeUnit;

/**
 * One lock object per key, dropped once it has not been asked for during the given time.
 */
public class ExpiringSynchronizers {
    public interface Factory {
        ExpiringSynchronizers create(long expireAfterAccess, TimeUnit unit);
    }

    private final SynchronizersFactory synchronizers;

    @Inject
    ExpiringSynchronizers(@Assisted long expireAfterAccess, @Assisted TimeUnit unit) {
        this.synchronizers = new SynchronizersFactory.Builder()
                .setExpireAfterAccess((int) expireAfterAccess, unit).build();
    }

    public Object get(Object key) {
        return synchronizers.get(key);
    }
}
