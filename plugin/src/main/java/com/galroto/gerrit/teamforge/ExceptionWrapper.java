package com.galroto.gerrit.teamforge;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;

public class ExceptionWrapper {
    
    static final String CONNECTION_ERROR_CODE = "HTTP";
    static final String NO_SERVICE_CODE = "Server.NoService";
    static final String MISSING_OBJECT_ERROR_CODE = "NoSuchObjectFault";
    static final String SESSION_EXPIRED_ERROR_CODE = "InvalidSessionFault";
    static final String INVALID_SESSION_ERROR_CODE = "InvalidSessionKeyException";
    static final String INVALID_PATH_ERROR_CODE = "InvalidPathException";

    /**
     * Lower-cased because faultReasonStartsWith lower-cases the fault reason before comparing. New
     * reason constants must be lower case too.
     */
    static final String MISSING_REPLICA_FAULT = "Invalid replica server object".toLowerCase();
    static final String INVALID_SESSION_FAULT = "Invalid Session ID".toLowerCase();
    static final String INVALID_SESSION_KEY_FAULT = "The specified session key is not valid".toLowerCase();

    /**
     * Must match the whole reason, e.g. "No such operation 'getFoo'". A name containing dots or
     * hyphens does not match.
     */
    static final Pattern NO_SUCH_OPERATION_PATTERN = Pattern.compile("^No such operation '\\w+'$");

    /**
     * Compared against the fault code's local part only, so the namespace is ignored.
     */
    private static final Iterable<String> CONNECTION_ERROR_CODES =
        Sets.newHashSet(NO_SERVICE_CODE, CONNECTION_ERROR_CODE);

    private final Exception exception;

    ExceptionWrapper(Exception exception) {
        // Never null, so the instance checks below need no null test.
        this.exception = Preconditions.checkNotNull(exception, "exception cannot be null");
    }

    public Exception get() {
        return exception;
    }

    /**
     * Non-Axis exceptions, such as a plain socket timeout, are never connection exceptions here;
     * isConnectionProblem covers those.
     */
    public boolean isConnectionException() {
        if (exception instanceof AxisFault) {
            return isConnectionException((AxisFault) exception);
        }
        return false;
    }

    public boolean isSessionException() {
        if (exception instanceof AxisFault) {
            return isSessionException((AxisFault) exception);
        }
        return false;
    }

    public boolean isMissingObject() {
        if (exception instanceof AxisFault) {
            return isMissingObject((AxisFault) exception);
        }
        return false;
    }

    public boolean isInvalidPath() {
        if (exception instanceof AxisFault) {
            return isInvalidPath((AxisFault) exception);
        }
        return false;
    }

    public boolean isNoSuchOperationException() {
        if (exception instanceof AxisFault) {
            return isNoSuchOperationException((AxisFault) exception);
        }
        return false;
    }

    public boolean isReplicaMissing() {
        if (exception instanceof AxisFault) {
            return isReplicaMissing((AxisFault) exception);
        }
        return false;
    }

    static boolean isReplicaMissing(AxisFault exception) {
        return faultReasonStartsWith(exception, MISSING_REPLICA_FAULT);
    }

    static boolean isConnectionException(Exception e) {
        if (e instanceof AxisFault) {
            return isConnectionException((AxisFault) e);
        }
        return false;
    }

    static boolean isConnectionProblem(Exception e) {
        // Also covers read timeouts, whether thrown directly or wrapped as the direct cause of
        // another exception.
        return isSocketReadTimeOut(e) || isConnectionException(e);
    }

    /**
     * Does the given exception represent connection problem
     * @param exception Exception to check on
     * @return If exception represents connection problem return {@code true}.
     *         Error code is {@code Server.NoService} or {@code HTTP},
     *         or the fault detail is a {@code java.net} exception. Otherwise it returns {@code false}.
     */
    static boolean isConnectionException(AxisFault exception) {
        final String localPart = getAxisErrorCode(exception);
        // A detail of type java.net.ConnectException, for example, counts regardless of the fault
        // code.
        return Iterables.contains(CONNECTION_ERROR_CODES, localPart) ||
                exception.detail != null &&
                exception.detail.getClass().getName().startsWith("java.net.");
    }

    /**
     * Does the given exception represent session exception
     * @param exception Exception to check on
     * @return If exception represents invalid session return {@code true}.
     *         Error code in this case is {@code InvalidSessionFault} or {@code InvalidSessionKeyException},
     *         or the fault reason reports an invalid session.
     *         Otherwise it returns {@code false}.
     */
    static boolean isSessionException(AxisFault exception) {
        String erroCode = getAxisErrorCode(exception);
        // Codes are compared exactly. Reason texts are matched as case-insensitive prefixes.
        return SESSION_EXPIRED_ERROR_CODE.equals(erroCode)  ||
        		INVALID_SESSION_ERROR_CODE.equals(erroCode) ||
        		faultReasonStartsWith(exception, INVALID_SESSION_FAULT) ||
        		faultReasonStartsWith(exception, INVALID_SESSION_KEY_FAULT);
    }

    /**
     * Does the given exception represent a fault related to a missed object
     * @param exception Exception to check on
     * @return If exception represents a fault, related to a missed object return {@code true}.
     *         Error code in this case is {@code NoSuchObjectFault}, or the fault reason
     *         contains the value of INVALID_PATH_ERROR_CODE.
     *         Otherwise it returns {@code false}.
     */
    static boolean isMissingObject(AxisFault exception) {
        String errorCode = getAxisErrorCode(exception);
        // An invalid path counts as a missing object, so AbstractRemote returns an empty response
        // for it.
        return MISSING_OBJECT_ERROR_CODE.equals(errorCode) || isInvalidPath(exception);
    }

    /**
     * Does the given exception represent a fault related to an invalid path
     * @param exception Exception to check on
     * @return If exception represents a fault, related to a invalid path return {@code true}.
     *         Markup of such case - string "InvalidPathException" in fault reason, resulting error code is irrelevant.
     *         In other situations it returns {@code false}.
     */
    static boolean isInvalidPath(AxisFault exception) {
        String reason = exception.getFaultReason();
        // Unlike the session checks, the marker may appear anywhere in the reason, and the match
        // is case-sensitive.
        return !Strings.isNullOrEmpty(reason) && reason.contains(INVALID_PATH_ERROR_CODE);
    }

    /**
     * Does the given exception represent an exception related to an invalid operation call
     * @param exception Exception to check on
     * @return If exception represents a fault, related to an invalid operation return {@code true}.
     *         Markup of such case - string like "No such operation 'operation name'" in fault reason.
     *         In other situations it returns {@code false}.
     */
    static boolean isNoSuchOperationException(AxisFault exception) {
        String reason = exception.getFaultReason();
        return reason != null && NO_SUCH_OPERATION_PATTERN.matcher(reason).matches();
    }

    static boolean isSocketReadTimeOut(Exception e) {
        // Only one level of cause is inspected; a timeout nested deeper is not detected.
        return (e instanceof SocketTimeoutException ||
                e.getCause() instanceof SocketTimeoutException);
    }

    private static String getAxisErrorCode(AxisFault exception) {
        return exception.getFaultCode().getLocalPart();
    }

    private static boolean faultReasonStartsWith(AxisFault exception, String startsWith) {
        String reason = exception.getFaultReason();
        return !Strings.isNullOrEmpty(reason) &&
            reason.toLowerCase().startsWith(startsWith);
    }
}
