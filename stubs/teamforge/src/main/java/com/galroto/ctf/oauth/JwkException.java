// Stands in for the vendor library com.galroto.ctf.oauth: a JWK set could not be read.
package com.galroto.ctf.oauth;

public class JwkException extends Exception {
    private static final long serialVersionUID = 1L;

    public JwkException(String message) {
        super(message);
    }

    public JwkException(String message, Throwable cause) {
        super(message, cause);
    }
}
