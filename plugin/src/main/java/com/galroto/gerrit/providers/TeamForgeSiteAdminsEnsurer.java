/*
 * Runs the three site-admin ensurers in a fixed order: capability first, then read, then push. It
 * does so only when the flag bound by @TeamForgeEnsureAdminRightsForSiteAdmins is true.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeEnsureAdminRightsForSiteAdmins;
import com.google.inject.Inject;

public class TeamForgeSiteAdminsEnsurer {

    private final TeamForgeSiteAdminsCapabilityEnsurer capabilityEnsurer;

    private final TeamForgeSiteAdminsReadEnsurer readEnsurer;

    private final TeamForgeSiteAdminsPushEnsurer pushEnsurer;

    /**
     * When false, ensure() returns at once and none of the three ensurers runs.
     */
    private final boolean ensure;

    @Inject
    TeamForgeSiteAdminsEnsurer(TeamForgeSiteAdminsCapabilityEnsurer
                                       capabilityEnsurer,
                               TeamForgeSiteAdminsReadEnsurer readEnsurer,
                               TeamForgeSiteAdminsPushEnsurer pushEnsurer,
                               @TeamForgeEnsureAdminRightsForSiteAdmins
                                       boolean ensure) {
        this.capabilityEnsurer = capabilityEnsurer;
        this.readEnsurer = readEnsurer;
        this.pushEnsurer = pushEnsurer;
        this.ensure = ensure;
    }

    public void ensure() {
        if (!ensure) {
            return;
        }
        // These are plain sequential calls, so an exception thrown by one skips the ones after it.
        capabilityEnsurer.ensure();
        readEnsurer.ensure();
        pushEnsurer.ensure();
    }
}
