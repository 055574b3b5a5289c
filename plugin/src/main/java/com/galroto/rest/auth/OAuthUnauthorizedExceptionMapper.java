package com.galroto.rest.auth;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Replies 401 with the bearer challenge of RFC 6750, naming the scope the client must ask for.
 */
@Provider
public class OAuthUnauthorizedExceptionMapper implements ExceptionMapper<OAuthUnauthorizedException>
{
    private final String scope;

    public OAuthUnauthorizedExceptionMapper( String scope )
    {
        this.scope = scope;
    }

    @Override
    public Response toResponse( OAuthUnauthorizedException exception )
    {
        String challenge = String.format( "Bearer scope=\"%s\", error=\"%s\", error_description=\"%s\"",
                                          scope, exception.getErrorCode(), exception.getErrorMessage() );
        return Response.status( Response.Status.UNAUTHORIZED )
                       .header( HttpHeaders.WWW_AUTHENTICATE, challenge )
                       .entity( exception.toResource() )
                       .type( MediaType.APPLICATION_JSON_TYPE )
                       .build();
    }
}
