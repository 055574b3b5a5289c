/*
 * Binds the two rewrite views onto project resources, so Gerrit serves them under the plugin's
 * prefix on each project.
 */
package com.galroto.gerrit.rest;

import static com.google.gerrit.server.project.ProjectResource.PROJECT_KIND;

import com.google.gerrit.extensions.restapi.RestApiModule;

/**
 * Registers the history protection views on every project: GET "rewrites" lists the backups,
 * POST "rewrites:delete" deletes one (as Gerrit's own "branches:delete").
 */
public class HistoryProtectionRestModule extends RestApiModule {
    @Override
    protected void configure() {
        get(PROJECT_KIND, "rewrites").to(GetRewrites.class);
        // Bound as a POST so the backup name travels in the JSON body that DeleteRewrite.Input
        // holds.
        post(PROJECT_KIND, "rewrites:delete").to(DeleteRewrite.class);
    }
}
