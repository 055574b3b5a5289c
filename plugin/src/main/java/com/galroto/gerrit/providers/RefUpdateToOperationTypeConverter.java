/*
 * Classifies a ref update given by its old and new object ids as a JGit ReceiveCommand type. Zero
 * ids mark deletes and creates, equal ids count as a plain update, and in all other cases a
 * RevWalk checks whether the old commit is an ancestor of the new one to tell a fast-forward from
 * a non-fast-forward update.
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
    private static final Logger LOG = LoggerFactory.getLogger(
            RefUpdateToOperationTypeConverter.class);

    public Optional<ReceiveCommand.Type> apply(
            Repository repo, RefUpdateAttribute update) {
        return apply(repo, update.oldRev, update.newRev);
    }

    public Optional<ReceiveCommand.Type> apply(
            Repository repo, String oldRev, String newRev) {
        // The delete check comes first, so an update where both ids are zero counts as DELETE, not
        // CREATE.
        if (ObjectId.zeroId().getName().equals(newRev)) {
            return Optional.of(ReceiveCommand.Type.DELETE);
        }

        if (ObjectId.zeroId().getName().equals(oldRev)) {
            return Optional.of(ReceiveCommand.Type.CREATE);
        }

        // An unchanged ref counts as a plain UPDATE, without opening the repository.
        if (newRev.equals(oldRev)) {
            return Optional.of(ReceiveCommand.Type.UPDATE);
        }

        // Determine whether this is fast-forward update by checking whether
        // old commit is reachable from new one
        try (RevWalk walk = new RevWalk(repo)) {
            // Only the commit graph is needed for the ancestry check, so commit bodies are not
            // kept.
            walk.setRetainBody(false);
            RevObject oldRevObj = walk.parseAny(ObjectId.fromString(oldRev));
            RevObject newRevObj = walk.parseAny(ObjectId.fromString(newRev));
            // If either id is not a commit (for example an annotated tag), or old is not reachable
            // from new, the update is classified as a non-fast-forward.
            if (!(oldRevObj instanceof RevCommit)
                    || !(newRevObj instanceof RevCommit)
                    || !walk.isMergedInto((RevCommit) oldRevObj,
                                          (RevCommit) newRevObj)) {
                return Optional.of(ReceiveCommand.Type.UPDATE_NONFASTFORWARD);
            }
        } catch (IOException e) {
            LOG.error(String.format(
                    "Exception was thrown while oldRev: %s and newRev: %s"
                            + " were parsed", oldRev, newRev), e);
            // If an object cannot be read, no type is returned.
            return Optional.absent();
        }

        return Optional.of(ReceiveCommand.Type.UPDATE);
    }
}
