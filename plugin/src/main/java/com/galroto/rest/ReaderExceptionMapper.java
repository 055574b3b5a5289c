/*
 * Registered as a JAX-RS provider for ReaderException; the reply's JSON body carries
 * invalid_request_body and the root cause's message from ErrorEntity.create.
 */
package com.galroto.rest;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ReaderException;

/**
 * A request body that cannot be read is the client's fault: 400 with an error entity.
 */
@Provider
public class ReaderExceptionMapper implements ExceptionMapper<ReaderException>
{
    public static final String INVALID_REQUEST_BODY = "invalid_request_body";

    @Override
    public Response toResponse( ReaderException exception )
    {
        // Always 400, whatever the underlying cause.
        return Response.status( Response.Status.BAD_REQUEST )
                       .entity( ErrorEntity.create( INVALID_REQUEST_BODY, exception ) )
                       .type( MediaType.APPLICATION_JSON_TYPE )
                       .build();
    }
}
