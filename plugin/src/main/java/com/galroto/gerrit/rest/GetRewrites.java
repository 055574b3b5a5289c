/*
 * Read view that answers the backups of a project as RewriteControl.fill builds them.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestReadView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * GET /projects/{project}/{plugin}~rewrites: the backup refs of the project.
 */
@Singleton
public class GetRewrites implements RestReadView<ProjectResource> {
    private final RewriteControl rewriteControl;

    @Inject
    GetRewrites(RewriteControl rewriteControl) {
        this.rewriteControl = rewriteControl;
    }

    @Override
    public RewriteResource apply(ProjectResource resource) {
        // Only the project name is passed on, so fill works from the name alone and not from the
        // resource's project state.
        return rewriteControl.fill(resource.getName());
    }
}
