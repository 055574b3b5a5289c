/*
 * Builds the one-line description of a ref update. It uses the pusher's username, the action's
 * status word, the kind of ref, the short ref name, and the repository path or project name.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.inject.Singleton;

/**
 * The one-line text of a git-push message, e.g. "admin updated branch master of repository
 * alpha-repo".
 */
@Singleton
class GitPushDescriptionProvider {
    private static final String HEADS = "refs/heads/";
    private static final String TAGS = "refs/tags/";

    String get(Optional<TeamForgeRepoMetaData> repoData, OrcGitPushData.Action action,
            GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
        // Tags are checked before heads. Any other ref, e.g. refs/changes/01/1/1, is called "ref"
        // and keeps its full name.
        String kind = event.refName.startsWith(TAGS) ? "tag"
                : event.refName.startsWith(HEADS) ? "branch" : "ref";
        // Falls back to the Gerrit project name when no TeamForge metadata is known.
        String repo = repoData.isPresent() ? repoData.get().getPath() : event.project;
        return String.format("%s %s %s %s of repository %s", event.username, action.getStatus(),
                kind, contractRefName(event.refName), repo);
    }

    /**
     * The ref name without refs/heads/ or refs/tags/, e.g. "master" for refs/heads/master.
     */
    static String contractRefName(String refName) {
        // Only the first matching prefix is stripped, e.g. refs/heads/refs/tags/x becomes
        // refs/tags/x.
        if (refName.startsWith(HEADS)) {
            return refName.substring(HEADS.length());
        }
        if (refName.startsWith(TAGS)) {
            return refName.substring(TAGS.length());
        }
        return refName;
    }
}
