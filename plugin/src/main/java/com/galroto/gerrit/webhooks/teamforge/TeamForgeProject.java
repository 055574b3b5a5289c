/*
 * Pairs a TeamForge project id with its web URL for outgoing events.
 */
package com.galroto.gerrit.webhooks.teamforge;

class TeamForgeProject {

    public final String id;
    public final String url;

    TeamForgeProject(final String id, final String url) {
        this.id = id;
        this.url = url;
    }

}
