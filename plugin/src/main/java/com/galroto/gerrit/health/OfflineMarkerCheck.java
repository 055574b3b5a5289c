/*
 * Health check, reported as offlineMarker, that fails while a file named gerrit.offline exists in
 * the site's logs directory. Creating that file therefore marks the node unhealthy.
 */
package com.galroto.gerrit.health;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class OfflineMarkerCheck extends HealthCheck {

    private static final String GERRIT_OFFLINE = "gerrit.offline";

    private final SitePaths sitePaths;

    @Inject
    OfflineMarkerCheck(SitePaths sitePaths) {
        super("offlineMarker");
        this.sitePaths = sitePaths;
    }

    @Override
    public boolean check() {
        // The file is looked up on every call, so adding or removing it takes effect without a
        // restart.
        File offlineMarker = new File(this.sitePaths.logs_dir.toFile(), GERRIT_OFFLINE);
        return !offlineMarker.exists();
    }
}
