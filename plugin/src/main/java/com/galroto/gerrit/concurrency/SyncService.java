/*
 * The same run-and-log wrapper as ExecutionService, but with the TeamForge-Sync- thread prefix:
 * run delegates to doRun, logs any Throwable and rethrows it so the Guava service fails. Factory
 * builds a subclass instance from a name string.
 */
package com.galroto.gerrit.concurrency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SyncService extends AbstractService {
    private static final Logger LOG = LoggerFactory.getLogger(SyncService.class);

    public static interface Factory<T extends SyncService> {
        public T create(String serviceName);
    }

    protected abstract void doRun() throws Exception;

    protected final void run() throws Exception {
        try {
            doRun();
        } catch (Throwable t) {
            LOG.error("Caught exception during service execution", t);

            throw t;
        }
    }

    public SyncService() {
        super("TeamForge-Sync-");
    }
}
