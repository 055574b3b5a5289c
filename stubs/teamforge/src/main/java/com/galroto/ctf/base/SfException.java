// Stands in for the vendor library com.galroto.ctf.base: an exception that carries an id for the
// logs and a message for the user.
package com.galroto.ctf.base;

public interface SfException {
    String getExceptionId();

    String getErrorMessage();

    Throwable fetchRootCause();

    String fetchRootCauseMessage();
}
