/*
 * Times an operation and, when trace logging is enabled, writes the elapsed time to a log. The
 * Guava stopwatch is created only when timing is wanted, so the stop overloads have to handle a
 * missing stopwatch.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.AbstractTraceableCall;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Calls Guava Stopwatch if supplied {@link Logger} has Trace level enabled.
 */
public final class StopwatchUtil {

    private final Logger logger;
    private final Stopwatch stopwatch;

    private StopwatchUtil(Logger logger, Stopwatch stopwatch) {
        this.logger = logger;
        this.stopwatch = stopwatch;
    }

    /**
     * With false, no stopwatch exists, so stop(TimeUnit) returns "stopwatch was not started"; the
     * logger is null, so the overloads that use the stored logger log nothing.
     */
    public final static StopwatchUtil start(boolean createStarted) {
        return new StopwatchUtil(null,
                                createStarted ? Stopwatch.createStarted() : null);
    }

    public final static StopwatchUtil start(Logger log) {
        // Trace level is checked only here; if trace becomes enabled later, the logged time reads
        // "stopwatch was not started".
        if (log.isTraceEnabled())
            return new StopwatchUtil(log, Stopwatch.createStarted());
        return new StopwatchUtil(log, null);
    }

    public String stop() {
        return stop(TimeUnit.MILLISECONDS);
    }

    public String stop(TimeUnit timeUnit) {
        if (stopwatch == null)
            return "stopwatch was not started";
        // Guava's stop throws IllegalStateException if the stopwatch is already stopped, so a
        // started instance can be stopped only once.
        stopwatch.stop();
        // For example, 1530 elapsed in MILLISECONDS gives "1530 milliseconds".
        return String.format("%d %s", stopwatch
            .elapsed(timeUnit), timeUnit.name().toLowerCase());
    }

    public void stop(String msg) {
        stop(logger, msg, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses the log passed in, not the stored one, and stops the stopwatch only if that log traces;
     * msg needs one "{}" to receive the time.
     */
    public void stop(Logger log, String msg, TimeUnit timeUnit) {
        if (log != null && log.isTraceEnabled()) {
            String time = stop(timeUnit);
            log.trace(msg, time);
        }
    }

    public void stop(Class<?> clazz, AbstractTraceableCall.RemoteTraceable<?> call) {
        // The class and call names are looked up only when the trace line will actually be
        // written.
        if (logger != null && logger.isTraceEnabled()) {
            String serviceName = clazz.getSimpleName();
            String callName = call.name();
            stop(serviceName, callName);
        }
    }

    public void stop(String serviceName, String callName) {
        stop(serviceName, callName, TimeUnit.MILLISECONDS);
    }

    public void stop(String serviceName, String callName, TimeUnit timeUnit) {
        if (logger != null && logger.isTraceEnabled()) {
            String time = stop(timeUnit);
            logger.trace("{}.{} in {}", serviceName, callName, time);
        }
    }

}
