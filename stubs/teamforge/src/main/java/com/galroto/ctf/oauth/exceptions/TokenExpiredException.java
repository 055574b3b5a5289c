// Stands in for the vendor library com.galroto.ctf.oauth: the token's expiry time has passed.
package com.galroto.ctf.oauth.exceptions;

public class TokenExpiredException extends InvalidTokenException {
    private static final long serialVersionUID = 1L;

    public TokenExpiredException(String message) {
        super(message);
    }
}
