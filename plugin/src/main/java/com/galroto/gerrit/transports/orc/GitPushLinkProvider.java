package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.inject.Inject;

/**
 * Builds a TeamForge link and its display name for a push notification.
 */
class GitPushLinkProvider {

    /**
     * Every "no link" result returns this same array instance, so callers must not modify it.
     */
    private static final String[] EMPTY_LINK = new String[]{"", ""};
    private final String tfUrl;

    @Inject
    GitPushLinkProvider(@TeamForgeUrl String tfUrl) {
        this.tfUrl = tfUrl;
    }

    /**
     * Provide link to specific object in TeamForge.
     *
     * @param refEvent event representing a ref update
     * @param repoData repository meta data containing path
     * @param operation operation type defining what exactly was done in this operation
     * @return String array containing link (first element) and its name (second element)
     */
    String[] get(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
                        Optional<TeamForgeRepoMetaData> repoData,
                        OrcGitPushData.Operation operation) {
        // Without repository metadata there is no path to link to.
        if (!repoData.isPresent()) {
            return EMPTY_LINK;
        }

        // Base link: tfUrl + "/ctf/code/git/" + repository path + "/".
        StringBuilder link = new StringBuilder(tfUrl)
            .append("/ctf/code/git/")
            .append(repoData.get().getPath())
            .append('/');
        String name = "";

        switch (operation.action) {
            case CREATE:
                String refName = refEvent.refName;
                // On CREATE, branches and tags link to their full ref name as treeId. Any other
                // ref, such as one under refs/changes/, gets no link.
                if (isHeadsBranch(refName)) {
                    name = "Ref";
                    link.append("tree?treeId=").append(RefNames.fullName(refName));
                } else if (refName.startsWith("refs/tags/")) {
                    name = "Tag";
                    link.append("tree?treeId=").append(RefNames.fullName(refName));
                } else {
                    return EMPTY_LINK;
                }
                break;
            case FAST_FORWARD:
            case REWRITE:
            case REWIND:
                name = "Head";
                // For ref moves, the link points at the new head. operation.head must be present,
                // or get() throws.
                link.append("tree?treeId=").append(operation.head.get());
                break;
            default:
                // no link for other operations
                return EMPTY_LINK;
        }
        return new String[]{link.toString(), name};
    }

    /**
     * Besides refs/heads/, "HEAD" and any name outside refs/ (a short branch name) count as
     * branches.
     */
    boolean isHeadsBranch(String refName) {
        return refName.startsWith("refs/heads/") || "HEAD".equals(refName) || !refName.startsWith("refs/");
    }
}
