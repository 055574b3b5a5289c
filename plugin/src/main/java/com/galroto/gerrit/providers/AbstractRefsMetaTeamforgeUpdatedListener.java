/*
 * Filters Git reference-update events by exact ref name, so subclasses handle changes to the
 * TeamForge metadata ref of any project and nothing else.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.TeamForgeConfig;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;

/**
 * Passes on only the updates of refs/meta/teamforge.
 */
public abstract class AbstractRefsMetaTeamforgeUpdatedListener implements GitReferenceUpdatedListener {

    @Override
    public void onGitReferenceUpdated(GitReferenceUpdatedListener.Event event) {
        // The constant is on the left, so a null ref name simply fails the test. Every other ref
        // is ignored without logging.
        if (TeamForgeConfig.REF_TEAMFORGE.equals(event.getRefName())) {
            onRefsMetaTeamforgeUpdated(event);
        }
    }

    protected abstract void onRefsMetaTeamforgeUpdated(GitReferenceUpdatedListener.Event event);
}
