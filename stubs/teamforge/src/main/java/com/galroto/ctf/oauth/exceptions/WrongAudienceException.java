// Stands in for the vendor library com.galroto.ctf.oauth: the token is not meant for this service.
package com.galroto.ctf.oauth.exceptions;

public class WrongAudienceException extends InvalidTokenException {
    private static final long serialVersionUID = 1L;

    public WrongAudienceException(String message) {
        super(message);
    }
}
