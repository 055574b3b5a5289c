// Stands in for the vendor library com.galroto.ctf.oauth: an access token was refused.
package com.galroto.ctf.oauth.exceptions;

public class AccessTokenParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccessTokenParseException(String message) {
        super(message);
    }

    public AccessTokenParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
