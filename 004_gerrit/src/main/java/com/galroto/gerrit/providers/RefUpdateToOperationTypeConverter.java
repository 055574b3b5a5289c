/*
 * Classifies a ref update, given its old and new revision names, as a delete, create, update or
 * non-fast-forward update, using JGit's ReceiveCommand.Type.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefUpdateToOperationTypeConverter {
    private static final Logger LOG = LoggerFactory.getLogger(RefUpdateToOperationTypeConverter.class);

    public Optional<ReceiveCommand.Type> apply(Repository repo, RefUpdateAttribute update) {
        return apply(repo, update.oldRev, update.newRev);
    }

    public Optional<ReceiveCommand.Type> apply(Repository repo, String oldRev, String newRev) {
        // The zero id marks a missing side. A zero new revision means delete and is checked first,
        // so both zero also gives DELETE; a zero old revision means create.
        if (ObjectId.zeroId().getName().equals(newRev)) {
            return Optional.of(ReceiveCommand.Type.DELETE);
        }
        if (ObjectId.zeroId().getName().equals(oldRev)) {
            return Optional.of(ReceiveCommand.Type.CREATE);
        }

        // Equal revisions count as a plain update, without touching the repository.
        if (newRev.equals(oldRev)) {
            return Optional.of(ReceiveCommand.Type.UPDATE);
        }

        try (RevWalk walk = new RevWalk(repo)) {
            // Only ancestry is needed, so commit bodies are not kept.
            walk.setRetainBody(false);
            RevObject oldRevObj = walk.parseAny(ObjectId.fromString(oldRev));
            RevObject newRevObj = walk.parseAny(ObjectId.fromString(newRev));
            // Fast-forward means both objects are commits and the old one is reachable from the
            // new one; a tag or tree on either side counts as non-fast-forward.
            boolean fastForward =
                    oldRevObj instanceof RevCommit && newRevObj instanceof RevCommit
                            && walk.isMergedInto((RevCommit) oldRevObj, (RevCommit) newRevObj);
            if (!fastForward) {
                return Optional.of(ReceiveCommand.Type.UPDATE_NONFASTFORWARD);
            }
        } catch (IOException e) {
            LOG.error(String.format("Exception was thrown while oldRev: %s and newRev: %s were parsed",oldRev, newRev), e);
            // Unreadable objects give an absent result instead of a type.
            return Optional.absent();
        }

        return Optional.of(ReceiveCommand.Type.UPDATE);
    }
}
