/*
 * Health check, reported as ctfSoapApi, that passes when the UserSoap client returns a payload for
 * its API-version call. A missing client fails the check.
 */
package com.galroto.gerrit.health;

import com.galroto.gerrit.teamforge.UserSoap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class CTFSoapApiCheck extends HealthCheck {

    private final UserSoap userSoap;

    @Inject
    CTFSoapApiCheck(final UserSoap userSoap) {
        super("ctfSoapApi");
        this.userSoap = userSoap;
    }

    @Override
    public boolean check() {
        if (this.userSoap == null) {
            return false;
        }
        // An absent payload counts as unhealthy. An exception from the call is not caught here.
        return userSoap.getApiVersion()
                       .payload()
                       .isPresent();
    }

}
