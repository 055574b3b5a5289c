/*
 * Base for Guava execution-thread services that renames the running thread to the prefix plus
 * serviceName() in startUp and restores the saved name in shutDown. Because executor() is the
 * direct executor, startUp, run and shutDown all execute on the thread that calls startAsync, so
 * that call returns only after the service finishes.
 */
package com.galroto.gerrit.concurrency;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

abstract class AbstractService extends AbstractExecutionThreadService {
    private String oldName;
    private final String threadNamePrefix;

    AbstractService(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    protected void startUp() throws Exception {
        final Thread self = Thread.currentThread();
        // Saved before renaming so that the borrowed caller thread gets its own name back in
        // shutDown.
        oldName = self.getName();
        self.setName(this.threadNamePrefix + serviceName());
    }

    @Override
    protected void shutDown() throws Exception {
        final Thread self = Thread.currentThread();
        self.setName(oldName);
    }

    @Override
    protected Executor executor() {
        return MoreExecutors.directExecutor();
    }
}
