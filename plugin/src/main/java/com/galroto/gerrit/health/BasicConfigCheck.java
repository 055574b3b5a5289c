/*
 * Health check, reported as basicConfig, that passes exactly when the canonical web URL injected
 * at construction is non-null. The value is captured once, since the class is a singleton.
 */
package com.galroto.gerrit.health;

import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class BasicConfigCheck extends HealthCheck {

    private final String gerritUrl;

    @Inject
    BasicConfigCheck(@CanonicalWebUrl String gerritUrl) {
        super("basicConfig");
        this.gerritUrl = gerritUrl;
    }

    @Override
    public boolean check() {
        return gerritUrl != null;
    }

}
