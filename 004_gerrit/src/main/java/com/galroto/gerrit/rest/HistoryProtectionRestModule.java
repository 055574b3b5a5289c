package com.galroto.gerrit.rest;

import static com.google.gerrit.server.project.ProjectResource.PROJECT_KIND;

import com.google.gerrit.extensions.restapi.RestApiModule;

/**
 * Registers the history protection views on every project: GET and DELETE "rewrites".
 */
public class HistoryProtectionRestModule extends RestApiModule {
    @Override
    protected void configure() {
        get(PROJECT_KIND, "rewrites").to(GetRewrites.class);
        delete(PROJECT_KIND, "rewrites").to(DeleteRewrite.class);
    }
}
