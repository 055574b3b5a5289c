// Stands in for the vendor library com.galroto.ctf.oauth: no key of the JWK set has the token's key id.
package com.galroto.ctf.oauth.exceptions;

public class InvalidJwkKeyException extends InvalidTokenException {
    private static final long serialVersionUID = 1L;

    public InvalidJwkKeyException(String message) {
        super(message);
    }
}
