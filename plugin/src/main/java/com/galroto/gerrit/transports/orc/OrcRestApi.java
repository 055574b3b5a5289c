/*
 * Wraps a remote JSON REST service, reached through the URLs built by OrcRestApiUrls, in typed
 * calls that return a Response holding either a payload or an exception instead of throwing. Each
 * public method builds an anonymous OrcCallable that says how to build the request, what body to
 * send and which Gson type to parse into, then hands it to doRemoteCall. doRemoteCall attaches a
 * session header, runs the request on a fresh HTTP client, and maps the status to a payload, a
 * recursive retry or a failure. A session id from UserSoap is cached in one shared field and
 * replaced whenever a reply signals an expired session or a missing object. The availability check
 * is memoized so that repeated callers do not each hit the server.
 */
package com.galroto.gerrit.transports.orc;

import static org.apache.http.HttpStatus.SC_NOT_FOUND;
import static org.apache.http.HttpStatus.SC_OK;
import static org.apache.http.HttpStatus.SC_SERVICE_UNAVAILABLE;
import static org.apache.http.HttpStatus.SC_UNAUTHORIZED;

import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.http.HTTPException;

import org.apache.axis.AxisFault;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound as a singleton, so every caller in the injector shares the cached session id and the
 * memoized availability result.
 */
@Singleton
public class OrcRestApi {

    /**
     * Each try after the first is a retry, so a value of 3 allows up to three retries on a 404,
     * which is four requests in all.
     */
    public static final int DEFAULT_TRIES = 3;

    /**
     * Milliseconds to sleep before retrying after a 404; with DEFAULT_TRIES, a missing object
     * costs about three seconds of waiting before the call fails.
     */
    public static final long DEFAULT_SLEEP_INTERVAL = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(OrcRestApi.class);
    /**
     * One shared instance is returned as the exception of every call that could not get a session,
     * so all such failures carry the same object and the stack trace captured when the class was
     * loaded.
     */
    private static final AxisFault SESSION_FAULT = new AxisFault("Getting session from TeamForge failed.");
    /**
     * Guava's JSON media type with its charset parameter removed, i.e. application/json, sent as
     * both Content-Type and Accept.
     */
    private static final String JSON_APPLICATION_TYPE = MediaType.JSON_UTF_8.withoutParameters().toString();

    private final OrcRestApiUrls apiUrls;
    private final Gson gson;
    private final UserSoap userSoap;
    /**
     * Memoizes checkIfOrcIsAvailable; the remote check runs at most once per 180-second window,
     * and the cached true or false is reused until it expires.
     */
    private final Supplier<Boolean> supplier;

    /**
     * Shared by all calls; absent until first needed, then holds whatever Optional UserSoap
     * returned, which may itself be absent.
     */
    private Optional<String> sessionId;

    @Inject
    OrcRestApi(OrcRestApiUrls apiUrls, UserSoap userSoap, Gson gson) {
        this.apiUrls = apiUrls;
        this.userSoap = userSoap;
        this.gson = gson;
        this.sessionId = Optional.absent();
        this.supplier = Suppliers.memoizeWithExpiration(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return checkIfOrcIsAvailable();
            }
        }, 180L, TimeUnit.SECONDS);
    }

    /**
     * Unlike the single-try calls, this one retries up to DEFAULT_TRIES times on a 404, sleeping
     * between tries.
     */
    public Response<OrcTools> getOrcTools(final String projPath) {
        final String url = apiUrls.getTools(projPath);

        return doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("GET %s", url);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.get().setUri(url);
            }

            @Override
            Type returnType() {
                return OrcTools.class;
            }
        }, DEFAULT_TRIES);
    }

    /**
     * Serializes the input with Gson into a UTF-8 JSON body and uses a tries value of 1, which
     * still allows one retry after a session refresh or a 404.
     */
    public Response<OrcTools> createOrcTool(final String projPath, final OrcTools.OrcToolInput input) {
        final String url = apiUrls.getTools(projPath);

        return doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("POST %s %s", url, input);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.post().setUri(url);
            }

            @Override
            Type returnType() {
                return OrcTools.class;
            }

            @Override
            String getInput() {
                return gson.toJson(input);
            }
        });
    }

    public Response<OrcSources> getOrcSourcesForTool(final String projPath, final String toolId) {
        final String url = apiUrls.getToolSources(projPath, toolId);
        return doGetOrcSources(url);
    }

    public Response<OrcSources> getOrcSources(String projPath) {
        final String url = apiUrls.getSources(projPath);
        return doGetOrcSources(url);
    }

    public Response<OrcSources> createOrcSource(final String projPath, final OrcSources.OrcSourceInput input) {
        final String url = apiUrls.getSources(projPath);

        return doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("POST %s %s", url, input);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.post().setUri(url);
            }

            @Override
            Type returnType() {
                return OrcSources.class;
            }

            @Override
            String getInput() {
                return gson.toJson(input);
            }
        });
    }

    /**
     * Sends the id as a query parameter rather than a path segment and uses a single try; the
     * payload is parsed from a JSON array.
     */
    public Response<List<OrcSchema>> getSchemaOrEmptyList(final String schemaId) {
        final String url = apiUrls.getSchemaOrEmptyList(schemaId);

        return doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("GET %s", url);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.get().setUri(url);
            }

            @Override
            Type returnType() {
                // The anonymous TypeLiteral subclass captures the generic List<OrcSchema> type, so
                // Gson builds the elements as OrcSchema objects rather than maps.
                return new TypeLiteral<List<OrcSchema>>(){}.getType();
            }
        });
    }

    /**
     * Does the same lookup by path segment, but allows DEFAULT_TRIES retries on a 404.
     */
    public Response<List<OrcSchema>> getSchemaWithRetry(final String schemaId) {
        final String url = apiUrls.getSchema(schemaId);

        return doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("GET %s", url);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.get().setUri(url);
            }

            @Override
            Type returnType() {
                return new TypeLiteral<List<OrcSchema>>(){}.getType();
            }
        }, DEFAULT_TRIES);
    }

    /**
     * Because the return type is Void, a 200 reply yields an absent payload and any body is never
     * parsed.
     */
    public Response<Void> createSchema(final OrcSchema.OrcSchemaInput input) {
        final String url = apiUrls.getSchemas();

        return doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("POST %s %s", url, input);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.post().setUri(url);
            }

            @Override
            String getInput() {
                return gson.toJson(input);
            }

            @Override
            Type returnType() {
                return Void.class;
            }
        });
    }

    /**
     * Returns the memoized answer, so a change in availability can take up to 180 seconds to show.
     */
    public boolean isOrcAvailable() {
        return supplier.get();
    }

    /**
     * Do a HTTP call to the path passed in url.
     * @param url is the path being called.
     * @return the {@link OrcSources} response; a present payload always has a non-null sources list.
     */
    private Response<OrcSources> doGetOrcSources(final String url) {
        Response<OrcSources> response = doRemoteCall(new JsonOrcCallable() {
            @Override
            String getName() {
                return String.format("GET %s", url);
            }

            @Override
            RequestBuilder initiateRequestBuilder() {
                return RequestBuilder.get().setUri(url);
            }

            @Override
            Type returnType() {
                return OrcSources.class;
            }
        });

        // Only a parsed payload is touched; an empty 200 body gives a missing response, which is
        // returned unchanged.
        if (response.payload().isPresent() && response.payload().get().sources == null)
            response.payload().get().sources = Collections.emptyList();

        return response;
    }

    /**
     * Only a 200 reply makes this true, because every other branch of doRemoteCall returns a
     * response holding an exception. A 401 or an empty-bodied error still triggers one session
     * refresh and a second attempt, even though no session header is sent here.
     */
    private boolean checkIfOrcIsAvailable() {
        final String url = apiUrls.getMainOrcUrl();

        Response<Void> response = doRemoteCall(new SessionlessOrcCallable() {
            @Override
            String getName() {
                return String.format("GET %s", url);
            }

            @Override
            RequestBuilder getRequestBuilder() {
                return RequestBuilder.get().setUri(url);
            }
        }, 0);

        return !response.exception().isPresent();
    }

    private <T> Response<T> doRemoteCall(OrcCallable callable) {
        return doRemoteCall(callable, 1);
    }

    private <T> Response<T> doRemoteCall(OrcCallable callable, int tries) {
        return doRemoteCall(callable, tries, false);
    }

    /**
     * Performs one attempt and recurses for each retry, decrementing tries, so tries counts the
     * retries still allowed, not the total attempts. invalidSession is true only on the attempt
     * right after a refresh caused by an expired session; every other retry resets it to false.
     * Example with tries 1: a 401 refreshes the session and retries with tries 0 and the flag set,
     * and a second 401 then returns HTTPException(401).
     */
    private <T> Response<T> doRemoteCall(OrcCallable callable, int tries, boolean invalidSession) {
        // Each recursive attempt starts its own stopwatch, so a retried call is timed once per
        // attempt, with the outer timing including the inner ones.
        StopwatchUtil stopwatch = StopwatchUtil.start(LOG);
        final String callName = callable.getName();

        try {
            // The shown callables build a new RequestBuilder on each call, so headers set on one
            // attempt do not carry over to the next.
            RequestBuilder requestBuilder = callable.getRequestBuilder();

            if (callable.requiresSession()) {
                Optional<String> sessionId = handleSession();

                // With no session, the call retries with tries-1, and that retry asks UserSoap
                // again because the cache is still empty. Once tries reaches 0, the shared
                // SESSION_FAULT is logged and returned.
                if (!sessionId.isPresent()) {
                    if (tries > 0)
                        return doRemoteCall(callable, --tries);
                    logCallError(callName, SESSION_FAULT);
                    return new Response<>(SESSION_FAULT);
                } else {
                    requestBuilder.setHeader("X-Orchestrate-Session", sessionId.get());
                }
            }

            String input = callable.getInput();

            // A null or empty input sends no body, which is the case for every GET and for the
            // sessionless call.
            if (!Strings.isNullOrEmpty(input))
                requestBuilder.setEntity(new StringEntity(input, StandardCharsets.UTF_8));

            HttpUriRequest request = requestBuilder.build();

            // A new client is built and closed for each attempt; the response closes in the same
            // try, after ResponseHandler has read the whole body into a string.
            try (CloseableHttpClient client = HttpClients.custom().build();
                 CloseableHttpResponse httpResponse = client.execute(request)) {
                ResponseHandler responseHandler = new ResponseHandler(httpResponse);

                // Only exactly 200 counts as success; other 2xx codes such as 201 fall through to
                // the error branches below.
                if (responseHandler.status == SC_OK)
                    return getResponseObject(callable, responseHandler);

                // This check runs before the 404 and 503 checks, so a 503 or any other non-200
                // reply with an empty body is handled as an expired session.
                if (responseHandler.isInvalidSession(callName)) {
                    LOG.info("Session expired for call {}", callName);
                    // The call gives up only when the previous attempt already refreshed the
                    // session and no tries remain. Otherwise it refreshes and retries with the
                    // flag set, even when tries is already 0, so at least one refresh-and-retry
                    // always happens.
                    if (invalidSession && tries <= 0) {
                        LOG.info("Session refresh for call {} didn't help. No further retry will be performed. " +
                                "Response was {}", callName, responseHandler);
                        return new Response<>(new HTTPException(responseHandler.status));
                    } else {
                        refreshSession();
                        return doRemoteCall(callable, --tries, true);
                    }
                } else if (responseHandler.isNotFound()) {
                    LOG.debug("Object was not found for call {}", callName);
                    // The session is refreshed on every not-found reply too, before the code
                    // decides whether to retry.
                    refreshSession();
                    if (tries > 0) {
                        if (callable.sleepInterval() > 0)
                            Thread.sleep(callable.sleepInterval()); // let's wait for a bit

                        // This retry resets invalidSession to false.
                        return doRemoteCall(callable, --tries);
                    } else {
                        OrcRestResponse status = new OrcRestResponse(responseHandler.status, responseHandler.message);
                        LOG.trace("Call {} resulted in failure response {}", callName, responseHandler);
                        // After the last not-found reply, the failure becomes an
                        // IllegalArgumentException with no error log, only a trace of the reply.
                        return getFailedResponse(callable, status, /*log error*/false);
                    }
                } else if (responseHandler.isServiceUnavailable()) {
                    // A 503 is returned at once, with no retry and no error log.
                    LOG.debug("Orchestrate service is not available for call {}. Returned {}.", callName, responseHandler);
                    HTTPException e = new HTTPException(responseHandler.status);
                    return new Response<>(e);
                } else {
                    // For the remaining statuses, a JSON error body or a non-blank reason phrase
                    // becomes an IllegalArgumentException that describes it; otherwise the result
                    // is an HTTPException carrying only the status.
                    Optional<OrcRestResponse> status = responseHandler.getErrorDescription();
                    if (status.isPresent()) {
                        LOG.trace("Call {} resulted in failure response {}", callName, responseHandler);
                        return getFailedResponse(callable, status.get(), /*log error*/true);
                    } else {
                        HTTPException e = new HTTPException(responseHandler.status);
                        LOG.trace("Call {} resulted in failure response {}", callName, responseHandler);
                        logCallError(callName, e);
                        return new Response<>(e);
                    }
                }
            } catch (Exception e) {
                logCallError(callName, e);
                return new Response<>(e);
            }
        } finally {
            // Runs on every exit, including returns from nested retries, so each attempt's timing
            // is closed.
            stopwatch.stop(getClass().getSimpleName(), callName);
        }
    }

    /**
     * Embeds the toString of the error description in the exception message; logError is false
     * only for the final not-found case.
     */
    private <T> Response<T> getFailedResponse(OrcCallable callable, OrcRestResponse status, boolean logError) {
        IllegalArgumentException e =
                new IllegalArgumentException(String.format("Error was returned: %s", status));

        if (logError)
            logCallError(callable.getName(), e);
        return new Response<>(e);
    }

    /**
     * The return type decides parsing. Void gives an absent payload with no exception, a null or
     * empty body gives Response.missing(), and anything else is parsed by Gson into returnType.
     */
    private <T> Response<T> getResponseObject(OrcCallable callable, ResponseHandler responseHandler) {
        if (Void.class.equals(callable.returnType()))
            return new Response<T>(Optional.<T>absent());

        if (Strings.isNullOrEmpty(responseHandler.json))
            return Response.missing();

        T object = gson.fromJson(responseHandler.json, callable.returnType());
        return Response.withPayload(object);
    }

    /**
     * For an HTTPException the status code goes into the log text; for other exceptions their own
     * message is used, and the stack trace is logged in both cases.
     */
    private void logCallError(String callName, Exception e) {
        String errorMsg;
        if (e instanceof HTTPException)
            errorMsg = String.format("status code %d", ((HTTPException) e).getStatusCode());
        else
            errorMsg = e.getMessage();
        String msg = String.format("Remote call %s failed. Reason: %s", callName, errorMsg);
        LOG.error(msg, e);
    }

    /**
     * Reuses the cached id, and only an absent cache triggers a UserSoap request; the result may
     * still be absent.
     */
    private Optional<String> handleSession() {
        if (sessionId.isPresent()) {
            return sessionId;
        }
        // No cached session, request a new one
        refreshSession();
        return sessionId;
    }

    /**
     * Overwrites the shared id even with an absent value, so after a failed refresh the next call
     * asks again.
     */
    private void refreshSession() {
        sessionId = userSoap.newSessionId();
    }

    /**
     * Base for calls sent without a session header or body and whose result is never parsed; only
     * checkIfOrcIsAvailable uses it.
     */
    private abstract class SessionlessOrcCallable extends OrcCallable {
        @Override
        boolean requiresSession() {
            return false;
        }

        @Override
        String getInput() {
            return null;
        }

        @Override
        Type returnType() {
            return Void.class;
        }
    }

    /**
     * Base for the session-bound JSON calls: subclasses supply the method and URI, and
     * getRequestBuilder adds the JSON Content-Type and Accept headers. Calls that send a body
     * override getInput.
     */
    abstract private class JsonOrcCallable extends OrcCallable {
        abstract RequestBuilder initiateRequestBuilder();

        @Override
        boolean requiresSession() {
            return true;
        }

        @Override
        RequestBuilder getRequestBuilder() {
            RequestBuilder requestBuilder = initiateRequestBuilder()
                    .setHeader(HttpHeaders.CONTENT_TYPE, JSON_APPLICATION_TYPE)
                    .setHeader(HttpHeaders.ACCEPT, JSON_APPLICATION_TYPE);

            return requestBuilder;
        }

        @Override
        String getInput() {
            return null;
        }
    }

    /**
     * Describes one remote call for doRemoteCall, which calls getRequestBuilder once per attempt
     * and uses getName in logs and timings.
     */
    abstract private class OrcCallable {
        abstract boolean requiresSession();

        abstract String getName();

        abstract RequestBuilder getRequestBuilder();

        abstract String getInput();

        abstract Type returnType();

        /**
         * Delay in milliseconds before a not-found retry; a value of zero or less skips the sleep.
         */
        long sleepInterval() {
            return DEFAULT_SLEEP_INTERVAL;
        }
    }

    /**
     * Snapshot of a reply, taken before the HTTP response is closed: status, reason phrase, the
     * whole body as UTF-8 text, and the Content-Type, or "unknown" when that header is missing or
     * empty.
     */
    private class ResponseHandler {
        public final int status;
        public final String message;
        public final String json;
        public final String contentType;

        private ResponseHandler(CloseableHttpResponse response) throws ParseException, IOException {
            status = response.getStatusLine().getStatusCode();
            message = response.getStatusLine().getReasonPhrase();
            json = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

            Header contentHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);

            if (contentHeader != null && !Strings.isNullOrEmpty(contentHeader.getValue()))
                contentType = contentHeader.getValue();
            else
                contentType = "unknown";
        }

        /**
         * Returns true for 401 and false for a 404 whose reason is "Not Found". Otherwise it
         * returns true exactly when the body is null, empty or whitespace, so an empty-bodied 500
         * counts as an expired session.
         */
        private boolean isInvalidSession(String call) {
            if (status == SC_UNAUTHORIZED) {
                LOG.trace("Call {} resulted in HTTP_UNAUTHORIZED", call);
                return true;
            } else if (isNotFound()) {
                return false;
            }
            boolean emptyBody = (Strings.isNullOrEmpty(json) || Strings.isNullOrEmpty(json.trim()));
            LOG.trace("Call {} resulted in status {} invalid session {}", call, status, emptyBody);
            return emptyBody;
        }

        private boolean isNotFound() {
            if (status != SC_NOT_FOUND)
                return false;

            // A 404 counts as not found only when the reason phrase is "Not Found", in any letter
            // case. A 404 with another phrase falls to the later branches, and if its body is
            // empty it is handled as an expired session.
            return !Strings.isNullOrEmpty(message) && "Not Found".equalsIgnoreCase(message);
        }

        private boolean isServiceUnavailable() {
            return status == SC_SERVICE_UNAVAILABLE;
        }

        private Optional<OrcRestResponse> getErrorDescription() {
            if (this.status == SC_OK)
                return Optional.absent();

            // The body is parsed as an error object only when it is non-blank and the Content-Type
            // contains "json"; if Gson yields null, the result is absent.
            if (!Strings.nullToEmpty(json).trim().isEmpty() && contentType.toLowerCase().contains("json")) {
                OrcRestResponse status = gson.fromJson(json, OrcRestResponse.class);
                return Optional.fromNullable(status);
            } else if (!Strings.nullToEmpty(message).trim().isEmpty()) {
                // Falls back to the status and reason phrase when there is no usable JSON error
                // body.
                return Optional.of(new OrcRestResponse(this.status, this.message));
            } else {
                return Optional.absent();
            }
        }

        /**
         * Produces a multi-line dump, including the full body, used in the debug, info and trace
         * logs above.
         */
        @Override
        public String toString() {
            return new StringBuilder("ResponseHandler {\n")
                    .append("  status:").append(status).append(",\n")
                    .append("  message:").append(message).append(",\n")
                    .append("  json:").append(json).append(",\n")
                    .append("  contentType:").append(contentType).append("\n")
                    .append("}").toString();
        }
    }
}
