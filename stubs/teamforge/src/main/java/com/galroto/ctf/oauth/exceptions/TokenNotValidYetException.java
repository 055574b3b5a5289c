// Stands in for the vendor library com.galroto.ctf.oauth: the token's not-before time is still ahead.
package com.galroto.ctf.oauth.exceptions;

public class TokenNotValidYetException extends InvalidTokenException {
    private static final long serialVersionUID = 1L;

    public TokenNotValidYetException(String message) {
        super(message);
    }
}
