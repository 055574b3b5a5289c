/*
 * REST view on a project that passes the request's backup name straight to RewriteControl.delete
 * and returns whatever that answers; checks and the deletion itself happen there.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestModifyView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * POST /projects/{project}/{plugin}~rewrites:delete with body {"backup_name": "refs/rewrite/..."}:
 * permanently deletes one backup ref.
 */
@Singleton
public class DeleteRewrite implements RestModifyView<ProjectResource, DeleteRewrite.Input> {

    /**
     * Request body. backupName is set only through the constructor and has no setter, so it cannot
     * change after construction.
     */
    public static class Input {
        private final String backupName;

        public Input(String backupRef) {
            this.backupName = backupRef;
        }

        public String getBackupName() {
            return backupName;
        }
    }

    private final RewriteControl rewriteControl;

    @Inject
    DeleteRewrite(RewriteControl rewriteControl) {
        this.rewriteControl = rewriteControl;
    }

    @Override
    public Object apply(ProjectResource resource, Input input) throws Exception {
        return rewriteControl.delete(resource, input);
    }
}
