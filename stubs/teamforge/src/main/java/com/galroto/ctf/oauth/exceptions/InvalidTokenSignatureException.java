// Stands in for the vendor library com.galroto.ctf.oauth: the token's signature does not verify.
package com.galroto.ctf.oauth.exceptions;

public class InvalidTokenSignatureException extends InvalidTokenException {
    private static final long serialVersionUID = 1L;

    public InvalidTokenSignatureException(String message) {
        super(message);
    }
}
