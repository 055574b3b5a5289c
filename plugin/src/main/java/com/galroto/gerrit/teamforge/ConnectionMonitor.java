/*
 * Declares the hook through which remote calls run. A callable yields a Response, and the monitor
 * either runs it and learns reachability from the result, or runs it only while the server is
 * deemed reachable. Guice uses CheckingConnectionMonitor unless something else is bound.
 */
package com.galroto.gerrit.teamforge;

import com.google.inject.ImplementedBy;

/**
 * Watches the outcome of TeamForge calls. The default applies in every replication mode, so
 * PrivateApi can be built wherever it is needed.
 */
@ImplementedBy(CheckingConnectionMonitor.class)
public interface ConnectionMonitor {

    interface MonitoredCallable<T> {
        Response<T> call();
    }

    /** Runs the call and records from its response whether TeamForge is reachable. */
    <T> Response<T> executeAndCheck(MonitoredCallable<T> callable);

    /** Runs the call only while TeamForge is taken as reachable, and records its outcome. */
    <T> Response<T> checkAndExecute(MonitoredCallable<T> callable);

    void resetConnectionState();
}
