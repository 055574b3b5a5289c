/*
 * Registered as a JAX-RS provider; the reply takes its status from the exception's own response
 * and its JSON body from toResource, so each RestException decides both.
 */
package com.galroto.rest;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Replies to a RestException with its status and its error entity.
 */
@Provider
public class RestExceptionMapper implements ExceptionMapper<RestException>
{
    @Override
    public Response toResponse( RestException exception )
    {
        return Response.status( exception.getResponse().getStatus() )
                       .entity( exception.toResource() )
                       .type( MediaType.APPLICATION_JSON_TYPE )
                       .build();
    }
}
