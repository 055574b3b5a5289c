/*
 * Measures elapsed time for trace logging with a Guava Stopwatch. The static factories decide
 * whether a stopwatch runs at all, and the stop overloads halt it, format the elapsed time and,
 * when a logger with trace enabled is available, write that time at trace level. start(Logger)
 * starts timing only when trace is enabled, so no timing work is done otherwise. start(boolean)
 * stores no logger, so only stop(), stop(TimeUnit) and the overload taking an explicit Logger
 * produce output for it.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.AbstractTraceableCall;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class StopwatchUtil {

	   private final Logger logger;

	   private final Stopwatch stopwatch;

	   public static final StopwatchUtil start(final boolean createStarted) {
	      return new StopwatchUtil(null, createStarted ? Stopwatch.createStarted() : null);
	   }

	   public static final StopwatchUtil start(final Logger log) {
	      if (log.isTraceEnabled()) {
	         return new StopwatchUtil(log, Stopwatch.createStarted());
	      }
	      return new StopwatchUtil(log, null);
	   }

	   private StopwatchUtil(final Logger logger, final Stopwatch stopwatch) {
	      this.logger = logger;
	      this.stopwatch = stopwatch;
	   }

	   public String stop() {
	      return stop(TimeUnit.MILLISECONDS);
	   }

	   /**
	    * When no stopwatch was started, the fixed text is returned instead of a time. Otherwise
	    * Guava's stop throws IllegalStateException if the stopwatch is already stopped, so each
	    * instance can be stopped once.
	    */
	   public String stop(final TimeUnit timeUnit) {
	      if (stopwatch == null) {
	         return "stopwatch was not started";
	      }
	      stopwatch.stop();
	      // elapsed truncates to whole units: 1500 ms gives "1500 milliseconds" with MILLISECONDS
	      // but "1 seconds" with SECONDS.
	      return String.format("%d %s", stopwatch.elapsed(timeUnit), timeUnit.name().toLowerCase());
	   }

	   public void stop(final String msg) {
	      stop(logger, msg, TimeUnit.MILLISECONDS);
	   }

	   /**
	    * msg is an SLF4J pattern whose single placeholder receives the formatted time. The
	    * stopwatch is stopped only when this logs, so with trace off it keeps running.
	    */
	   public void stop(final Logger log, final String msg, final TimeUnit timeUnit) {
	      if ((log != null) && log.isTraceEnabled()) {
	         final String time = stop(timeUnit);
	         log.trace(msg, time);
	      }
	   }

	   public void stop(final Class<?> clazz, final AbstractTraceableCall.RemoteTraceable<?> call) {
	      if ((logger != null) && logger.isTraceEnabled()) {
	         final String serviceName = clazz.getSimpleName();
	         final String callName = call.name();

	         stop(serviceName, callName);
	      }
	   }

	   public void stop(final String serviceName, final String callName) {
	      stop(serviceName, callName, TimeUnit.MILLISECONDS);
	   }

	   /**
	    * Writes a line such as "Service.call in 12 milliseconds", taking the service and call
	    * names as given.
	    */
	   public void stop(final String serviceName, final String callName, final TimeUnit timeUnit) {
	      if ((logger != null) && logger.isTraceEnabled()) {
	         final String time = stop(timeUnit);
	         logger.trace("{}.{} in {}", serviceName, callName, time);
	      }
	   }

	}
