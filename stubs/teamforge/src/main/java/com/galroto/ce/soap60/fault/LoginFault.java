package com.galroto.ce.soap60.fault;

import org.apache.axis.AxisFault;

/**
 * Stands in for the TeamForge SOAP SDK fault raised when a login is refused. The stand-in server
 * reports it for a wrong password or an unknown or inactive user.
 */
public class LoginFault extends AxisFault {

    private static final long serialVersionUID = 1L;

    public LoginFault(String message) {
        super(message);
    }
}
