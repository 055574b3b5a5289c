/*
 * Wraps the result of a remote call so callers can tell payload, failure and absence apart without
 * catching exceptions. The factories build the three shapes, and toErrorResponseOfType carries a
 * failure across payload types. The static helpers log or throw with the wrapped exception
 * attached as the cause. Payload and exception are never both present, because every constructor
 * leaves one of them absent.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import org.slf4j.Logger;

/**
 * Outcome of a TeamForge call: a payload, an exception, or neither (the object is missing).
 */
public class Response<T> {

    private final Optional<T> payload;
    private final Optional<ExceptionWrapper> exception;

    public Response(Optional<T> payload) {
        this.payload = payload;
        this.exception = Optional.absent();
    }

    public Response(Exception exception) {
        this(new ExceptionWrapper(exception));
    }

    public Response(ExceptionWrapper exception) {
        this.payload = Optional.absent();
        this.exception = Optional.of(exception);
    }

    public static <T> Response<T> withPayload(T payload) {
        // A null payload yields a missing response, never one that holds null.
        return new Response<T>(Optional.fromNullable(payload));
    }

    public static <T> Response<T> missing() {
        return new Response<T>(Optional.<T>absent());
    }

    /**
     * Same exception under another payload type; a response without one gives a missing response.
     */
    public static <T> Response<T> toErrorResponseOfType(Response<?> response) {
        if (response.exception().isPresent()) {
            return new Response<T>(response.exception().get());
        }
        // A missing response and one with a payload both end up here, so any payload is dropped
        // and the result is missing.
        return missing();
    }

    public static void logError(Logger log, Response<?> response, String format, Object... args) {
        log.error(format, withCause(response, args));
    }

    public static void logInfo(Logger log, Response<?> response, String format, Object... args) {
        log.info(format, withCause(response, args));
    }

    public static void throwRuntimeException(String msg, Response<?> response) {
        if (response.exception().isPresent()) {
            // The wrapped exception becomes the cause, so its stack trace travels with the new
            // exception.
            throw new RuntimeException(msg, response.exception().get().get());
        }
        throw new RuntimeException(msg);
    }

    /** slf4j logs a trailing Throwable argument with its stack trace. */
    private static Object[] withCause(Response<?> response, Object[] args) {
        if (!response.exception().isPresent()) {
            return args;
        }
        // Example: two arguments become an array of three with the exception last. The format's
        // placeholders consume only the first two.
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = response.exception().get().get();
        return all;
    }

    public Optional<T> payload() {
        return payload;
    }

    public Optional<ExceptionWrapper> exception() {
        return exception;
    }

    public boolean isMissing() {
        return !payload.isPresent() && !exception.isPresent();
    }

    /**
     * True both for a failure and for a missing response; only a response holding a payload gives
     * false.
     */
    public boolean isPayloadAbsentOrHasError() {
        return !payload.isPresent() || exception.isPresent();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("payload", payload.orNull())
                .add("exception", exception.isPresent() ? exception.get().get() : null)
                .toString();
    }
}
