package com.galroto.gerrit.repository.browser.errorhandling;

import com.galroto.rest.ErrorEntity;
import com.google.gerrit.common.errors.NotSignedInException;
import com.google.gerrit.common.errors.PermissionDeniedException;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.ResourceNotFoundException;
import com.google.gerrit.server.project.NoSuchProjectException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every exception no other mapper takes. JAX-RS exceptions keep their status; Gerrit's permission
 * and lookup failures become 403 and 404; anything else is a logged 500.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {

    private static Logger logger = LoggerFactory.getLogger("GitApplication");

    @Override
    public Response toResponse(Exception ex) {
        int status;
        String code;
        if (ex instanceof WebApplicationException) {
            Response.StatusType type = ((WebApplicationException) ex).getResponse().getStatusInfo();
            status = type.getStatusCode();
            code = type.getReasonPhrase();
        } else if (ex instanceof PermissionDeniedException || ex instanceof NotSignedInException
                || ex instanceof AuthException) {
            status = Response.Status.FORBIDDEN.getStatusCode();
            code = "Forbidden";
        } else if (ex instanceof ResourceNotFoundException || ex instanceof NoSuchProjectException) {
            status = Response.Status.NOT_FOUND.getStatusCode();
            code = "NotFound";
        } else {
            ErrorEntity error = ErrorEntity.create("InternalError", ex);
            logger.error("Request failed", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
        }
        logger.debug(ex.getMessage(), ex);
        return Response.status(status).entity(new ErrorEntity(code, ex.getMessage())).build();
    }
}
