// Stands in for the vendor library com.galroto.ctf.oauth: the token comes from another issuer.
package com.galroto.ctf.oauth.exceptions;

public class UntrustedIssuerException extends InvalidTokenException {
    private static final long serialVersionUID = 1L;

    public UntrustedIssuerException(String message) {
        super(message);
    }
}
