package com.galroto.rest.auth;

import com.galroto.rest.RestException;

import javax.ws.rs.core.Response;

/**
 * 401 for a request whose bearer token is missing or refused; the code is the OAuth 2.0 bearer
 * token error (RFC 6750).
 */
public class OAuthUnauthorizedException extends RestException
{
    private static final long serialVersionUID = 1L;

    public static final OAuthUnauthorizedException INVALID_REQUEST =
                    new OAuthUnauthorizedException( "invalid_request", "The request carries no valid authentication" );
    public static final OAuthUnauthorizedException INVALID_TOKEN =
                    new OAuthUnauthorizedException( "invalid_token", "The access token is invalid" );
    public static final OAuthUnauthorizedException TOKEN_INVALID_JWK_KEYID =
                    new OAuthUnauthorizedException( "invalid_token", "The access token is signed with an unknown key" );
    public static final OAuthUnauthorizedException TOKEN_SIGNATURE_INVALID =
                    new OAuthUnauthorizedException( "invalid_token", "The access token signature is invalid" );
    public static final OAuthUnauthorizedException TOKEN_NOT_VALID_YET =
                    new OAuthUnauthorizedException( "invalid_token", "The access token is not valid yet" );
    public static final OAuthUnauthorizedException TOKEN_EXPIRED =
                    new OAuthUnauthorizedException( "invalid_token", "The access token expired" );
    public static final OAuthUnauthorizedException TOKEN_FROM_UNTRUSTED_ISSUER =
                    new OAuthUnauthorizedException( "invalid_token", "The access token comes from an untrusted issuer" );
    public static final OAuthUnauthorizedException TOKEN_FOR_WRONG_AUDIENCE =
                    new OAuthUnauthorizedException( "invalid_token", "The access token is meant for another audience" );

    public OAuthUnauthorizedException( String errorCode, String errorMessage )
    {
        super( Response.Status.UNAUTHORIZED.getStatusCode(), errorCode, errorMessage );
    }

    public String getErrorCode()
    {
        return toResource().getCode();
    }
}
