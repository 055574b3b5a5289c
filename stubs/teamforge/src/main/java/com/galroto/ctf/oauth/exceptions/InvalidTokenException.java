// Stands in for the vendor library com.galroto.ctf.oauth: the token is not a well-formed signed JWT.
package com.galroto.ctf.oauth.exceptions;

public class InvalidTokenException extends AccessTokenParseException {
    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
