/*
 * Classifies a pushed ref update by comparing its old and new revisions. JGit's zero id as the old
 * revision means the ref was created; as the new revision, it means the ref was deleted. Otherwise
 * a RevWalk checks ancestry to choose fast-forward, rewind or rewrite. The result is wrapped as an
 * Operation carrying whichever of the before and head ids apply.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a ref update did: created or deleted the ref, moved it forward, back, or elsewhere.
 */
@Singleton
class GitPushOperationProvider {
    private static final Logger LOG = LoggerFactory.getLogger(GitPushOperationProvider.class);
    private static final String ZERO = ObjectId.zeroId().getName();

    Optional<OrcGitPushData.Operation> get(Repository repository, OrcPushNotificationEvent push) {
        String oldRev = push.event.oldRev;
        String newRev = push.event.newRev;
        // The create check comes first, so an update whose old and new are both zero counts as a
        // create.
        if (ZERO.equals(oldRev)) {
            return operation(OrcGitPushData.Action.CREATE, null, newRev);
        }
        if (ZERO.equals(newRev)) {
            return operation(OrcGitPushData.Action.DELETE, oldRev, null);
        }
        // The walk is closed on every return path, including the catch.
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId oldId = ObjectId.fromString(oldRev);
            ObjectId newId = ObjectId.fromString(newRev);
            // The old tip is reachable from the new one. Equal revisions also land here:
            // isMergedInto(x, x) is true, so they count as a fast-forward.
            if (walk.isMergedInto(walk.parseCommit(oldId), walk.parseCommit(newId))) {
                return operation(OrcGitPushData.Action.FAST_FORWARD, oldRev, newRev);
            }
            // The new tip is an ancestor of the old one, so commits were dropped from the tip of
            // the ref.
            if (walk.isMergedInto(walk.parseCommit(newId), walk.parseCommit(oldId))) {
                return operation(OrcGitPushData.Action.REWIND, oldRev, newRev);
            }
            // Neither tip contains the other, e.g. after an amend or a rebase was force-pushed.
            return operation(OrcGitPushData.Action.REWRITE, oldRev, newRev);
        } catch (IOException | IllegalArgumentException e) {
            LOG.info("Cannot tell the operation of {} {}..{} in {}", push.event.refName, oldRev,
                    newRev, push.event.project, e);
            return Optional.absent();
        }
    }

    /**
     * A null before or head becomes absent, so a CREATE carries no before and a DELETE carries no
     * head.
     */
    private static Optional<OrcGitPushData.Operation> operation(OrcGitPushData.Action action,
            String before, String head) {
        return Optional.of(new OrcGitPushData.Operation(action, Optional.fromNullable(before),
                Optional.fromNullable(head)));
    }
}
