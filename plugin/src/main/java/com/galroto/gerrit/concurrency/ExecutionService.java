/*
 * Base for the services that DroppingExecutor starts, naming their thread with the
 * TeamForge-Execution- prefix. run wraps the subclass's doRun, logs any Throwable and rethrows it
 * so that the service ends in the failed state.
 */
package com.galroto.gerrit.concurrency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutionService extends AbstractService {
    private static final Logger LOG = LoggerFactory.getLogger(ExecutionService.class);

    protected abstract void doRun() throws Exception;

    protected final void run() throws Exception {
        try {
            doRun();
        } catch (Throwable t) {
            LOG.error("Caught exception during service execution", t);

            throw t;
        }
    }

    public ExecutionService() {
        super("TeamForge-Execution-");
    }
}
