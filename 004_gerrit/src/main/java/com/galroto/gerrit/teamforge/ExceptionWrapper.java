/*
 * Classifies exceptions from TeamForge SOAP calls by inspecting Axis faults. Static predicates
 * read an AxisFault's fault-code local part or its reason text. They tell whether the fault is a
 * connection problem, a session fault, a missing object, an invalid path, an unknown operation or
 * a missing replica. AbstractRemote uses them to choose between retrying, renewing the session or
 * returning an empty result. An instance wraps one non-null exception and offers the same checks,
 * each answering false when the exception is not an AxisFault.
 */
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
   * Reason prefixes are stored lower-cased and compared with the lower-cased reason, so "INVALID
   * SESSION ID: x" still matches INVALID_SESSION_FAULT.
   */
  static final String MISSING_REPLICA_FAULT = "Invalid replica server object".toLowerCase();
  static final String INVALID_SESSION_FAULT = "Invalid Session ID".toLowerCase();
  static final String INVALID_SESSION_KEY_FAULT = "The specified session key is not valid".toLowerCase();
  /**
   * The whole reason must match: "No such operation 'getUser'" matches, but "No such operation
   * 'get-user'" does not, since \w excludes the hyphen.
   */
  static final Pattern NO_SUCH_OPERATION_PATTERN = Pattern.compile("^No such operation '\\w+'$");

  private static final Iterable<String> CONNECTION_ERROR_CODES = Sets.newHashSet(NO_SERVICE_CODE, CONNECTION_ERROR_CODE);
  private final Exception exception;

  ExceptionWrapper(Exception exception) {
    // A null exception is rejected at once with a NullPointerException carrying this message.
    this.exception = Preconditions.checkNotNull(exception, "exception cannot be null");
  }

  public Exception get() {
    return exception;
  }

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

  static boolean isReplicaMissing(AxisFault fault) {
    return faultReasonStartsWith(fault, MISSING_REPLICA_FAULT);
  }

  static boolean isConnectionException(Exception e) {
    return e instanceof AxisFault && isConnectionException((AxisFault) e);
  }

  static boolean isConnectionProblem(Exception e) {
    // A SocketTimeoutException counts whether it is thrown directly or is the immediate cause;
    // deeper causes are not inspected.
    return isSocketReadTimeOut(e) || isConnectionException(e);
  }

  static boolean isConnectionException(AxisFault fault) {
    String localPart = getAxisErrorCode(fault);
    // && binds tighter than ||, so this is true when the code is HTTP or Server.NoService, or when
    // the fault carries a detail whose class is in java.net, such as java.net.ConnectException.
    return Iterables.contains(CONNECTION_ERROR_CODES, localPart)
        || fault.detail != null && fault.detail.getClass().getName().startsWith("java.net.");
  }

  static boolean isSessionException(AxisFault fault) {
    String erroCode = getAxisErrorCode(fault);
    // Session faults are recognised either by code or by a case-insensitive reason prefix; any
    // match makes AbstractRemote fetch a new session id.
    return SESSION_EXPIRED_ERROR_CODE.equals(erroCode) ||
        INVALID_SESSION_ERROR_CODE.equals(erroCode) ||
        faultReasonStartsWith(fault, INVALID_SESSION_FAULT) ||
        faultReasonStartsWith(fault, INVALID_SESSION_KEY_FAULT);
  }

  static boolean isMissingObject(AxisFault fault) {
    String errorCode = getAxisErrorCode(fault);
    // An invalid path is reported as a missing object, so those faults also give an empty result
    // rather than an error.
    return MISSING_OBJECT_ERROR_CODE.equals(errorCode) || isInvalidPath(fault);
  }

  static boolean isInvalidPath(AxisFault fault) {
    String reason = fault.getFaultReason();
    // Unlike the prefix checks, this is a case-sensitive substring search anywhere in the reason.
    return !Strings.isNullOrEmpty(reason) && reason.contains(INVALID_PATH_ERROR_CODE);
  }

  static boolean isNoSuchOperationException(AxisFault fault) {
    return NO_SUCH_OPERATION_PATTERN.matcher(fault.getFaultReason()).matches();
  }

  static boolean isSocketReadTimeOut(Exception e) {
    return e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException;
  }

  private static String getAxisErrorCode(AxisFault fault) {
    // Only the local part of the fault code's QName is compared, so a code with local part "HTTP"
    // matches whatever its namespace.
    return fault.getFaultCode().getLocalPart();
  }

  private static boolean faultReasonStartsWith(AxisFault fault, String startsWith) {
    String reason = fault.getFaultReason();
    return !Strings.isNullOrEmpty(reason) && reason.toLowerCase().startsWith(startsWith);
  }
}
