/*
 * Turns a thrown AppException into a JAX-RS response whose status is the exception's status and
 * whose body holds only its code and message, keeping the developer message and link on the
 * server.
 */
package com.galroto.gerrit.repository.browser.errorhandling;

import com.galroto.rest.ErrorEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AppExceptionMapper implements ExceptionMapper<AppException> {

    private static Logger logger = LoggerFactory.getLogger("GitApplication");

    @Override
    public Response toResponse(AppException ex) {
        // Every exception is logged at debug level with its stack trace; the info line is written
        // only when logMessage is set.
        logger.debug(ex.getMessage(), ex);
        if (ex.isLogMessage()) {
            logger.info(ex.toString());
        }
        return Response.status(ex.getStatus()).entity(
            new ErrorEntity(ex.getCode(), ex.getMessage())).build();
    }

}
