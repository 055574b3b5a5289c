/*
 * Catch-all JAX-RS mapper that turns any exception into a JSON ErrorEntity. Framework exceptions
 * keep the response they carry, and one with a status below 400 is returned unchanged. Gerrit auth
 * failures map to 403, not-found failures to 404, and anything else is logged at error level and
 * answered with 500.
 */
package com.galroto.gerrit.repository.browser.errorhandling;

import com.galroto.rest.ErrorEntity;
import com.google.gerrit.common.errors.NotSignedInException;
import com.google.gerrit.common.errors.PermissionDeniedException;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.ResourceNotFoundException;
import com.google.gerrit.server.project.NoSuchProjectException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.Failure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every exception no other mapper takes. JAX-RS and RESTEasy exceptions keep their status;
 * Gerrit's permission and lookup failures become 403 and 404; anything else is a logged 500.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {

    /**
     * Logs under the name "GitApplication" rather than this class name.
     */
    private static Logger logger = LoggerFactory.getLogger("GitApplication");

    @Override
    public Response toResponse(Exception ex) {
        int status;
        String code;
        if (ex instanceof WebApplicationException || ex instanceof Failure) {
            // Both types carry a prepared response; a Failure is asked first.
            Response response = ex instanceof Failure ? ((Failure) ex).getResponse()
                    : ((WebApplicationException) ex).getResponse();
            // Not an error, e.g. RESTEasy's answer to OPTIONS with its Allow header.
            if (response != null && response.getStatus() < 400) {
                return response;
            }
            // Without a response, the status is the Failure's error code.
            status = response != null ? response.getStatus() : ((Failure) ex).getErrorCode();
            // A status the Status enum does not list gets "Error". For example, 404 gives "Not
            // Found".
            code = Response.Status.fromStatusCode(status) == null ? "Error"
                    : Response.Status.fromStatusCode(status).getReasonPhrase();
        } else if (ex instanceof PermissionDeniedException || ex instanceof NotSignedInException
                || ex instanceof AuthException) {
            // Not-signed-in also maps to 403, not 401.
            status = Response.Status.FORBIDDEN.getStatusCode();
            code = "Forbidden";
        } else if (ex instanceof ResourceNotFoundException || ex instanceof NoSuchProjectException) {
            status = Response.Status.NOT_FOUND.getStatusCode();
            code = "NotFound";
        } else {
            // Only this branch logs at error level, and it builds the entity from the exception
            // itself.
            ErrorEntity error = ErrorEntity.create("InternalError", ex);
            logger.error("Request failed", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error)
                    .type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // Mapped 4xx and 5xx exceptions are logged only at debug level.
        logger.debug(ex.getMessage(), ex);
        // JSON whatever the client accepts: no path may have matched to give a media type.
        return Response.status(status).entity(new ErrorEntity(code, ex.getMessage()))
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
