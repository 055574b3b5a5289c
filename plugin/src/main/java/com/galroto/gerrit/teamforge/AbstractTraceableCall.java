package com.galroto.gerrit.teamforge;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.rmi.RemoteException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTraceableCall {

    /**
     * Common predicate type that defines the assertion on the call name.
     * Typically used to verify whether the call resulted in a exception
     * that is known to be able to be ignored.
     */
    protected final static Predicate<String> ALWAYS_FALSE = new Predicate<String>() {
        @Override public boolean test(String t) {
            return false;
        }
    };

    public static abstract class RemoteTraceable<T> {
        public abstract String name();

        /**
         * Default behaviour: failures of calls whose name starts with checkCredentials are logged
         * at debug only, and all others are also logged at error.
         */
        Predicate<String> ignoreErrorsPredicate() {
            return AbstractTraceableCall.IGNORE_CHECKCREDENTIALS_ERROR;
        }
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(AbstractTraceableCall.class);
    /**
     * True for non-null names that do not start with checkCredentials. logCallFailure escalates to
     * error only when this is true.
     */
    protected static final Predicate<String> IGNORE_CHECKCREDENTIALS_ERROR = new Predicate<String>() {
        @Override
        public boolean test(String input) {
            if (input != null && !input.startsWith("checkCredentials")) {
                return true;
            }
            return false;
        }
    };

    protected final TeamForgeSoapApiMetrics metrics;

    @Inject
    AbstractTraceableCall(TeamForgeSoapApiMetrics metrics) {
        this.metrics = metrics;
    }

    protected void logCallFailure(RemoteTraceable<?> call, RemoteException e) {
        // The error metric is counted for every failure, including those that are logged at debug
        // only.
        metrics.error(call);
        String callName = call.name();
        String msg = String.format("Remote call %s.%s failed. Reason: %s",
                this.getClass().getSimpleName(), callName, e.getMessage());
        LOG.debug(msg, e);
        if (call.ignoreErrorsPredicate().test(callName)) {
            LOG.error(msg);
        }
    }

    /**
     * Extracts result of TF version discovery operation from the response information.
     *
     * @param response all information about response (includes a return value of the remote call and detected exception)
     * @param expectedVersion just for logging purpose, a major version of TeamForge that was expected
     * @return {@link Boolean#TRUE} if the response has version >= {@code expectedVersion}, {@link Boolean#FALSE}
     * if given version is incompatible, {@code Optional.absent()} - if the version was not recognised.
     */
    protected Optional<Boolean> getVersionDiscoveryResult(Response<?> response, String expectedVersion) {
        // No exception gives TRUE, whatever the call returned. A no-such-operation fault gives
        // FALSE, and any other exception gives absent.
        if (response.exception().isPresent()) {
            ExceptionWrapper wrapper = response.exception().get();
            if (wrapper.isNoSuchOperationException()) {
                return Optional.of(Boolean.FALSE);
            } else {
                Response.logError(LOG, response,
                        "Exception was thrown while >={} version recognition was performed.",
                        expectedVersion);
                return Optional.absent(); // unexpected exception
            }
        }
        return Optional.of(Boolean.TRUE);
    }
}
