/*
 * Describes what a merge commit brings in. It opens the project's repository, finds the common
 * ancestor of the merge's parents, and lists the commits of the second parent back to that
 * ancestor. It then diffs the ancestor's tree against the second parent's tree to name the changed
 * files. Every expected failure, from a missing repository to an unreadable object, gives absent
 * instead of throwing, and MergeCommitsCache stores that result as it is.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a merge commit brings in: the commits of its merged parent since the common ancestor, and
 * the files they changed.
 */
@Singleton
class MergeCommitDescriptorProvider {
    private static final Logger LOG = LoggerFactory.getLogger(MergeCommitDescriptorProvider.class);

    /**
     * Both lists are stored as given; files holds one path per changed file in the order the diff
     * scan returns them.
     */
    static class MergeCommitDescriptor {
        final List<String> files;
        final List<ToMergeSourceCommits.CommitDescriptor> commits;

        MergeCommitDescriptor(List<String> files,
                List<ToMergeSourceCommits.CommitDescriptor> commits) {
            this.files = files;
            this.commits = commits;
        }
    }

    private final GitRepositoryProvider repoProvider;
    private final ToCommonAncestor.Factory ancestorFactory;
    private final ToMergeSourceCommits.Factory sourceCommitsFactory;

    @Inject
    MergeCommitDescriptorProvider(GitRepositoryProvider repoProvider,
            ToCommonAncestor.Factory ancestorFactory,
            ToMergeSourceCommits.Factory sourceCommitsFactory) {
        this.repoProvider = repoProvider;
        this.ancestorFactory = ancestorFactory;
        this.sourceCommitsFactory = sourceCommitsFactory;
    }

    /**
     * revision must be a full hex commit id; a malformed string throws IllegalArgumentException,
     * which ends in the catch below.
     */
    Optional<MergeCommitDescriptor> get(String project, String revision) {
        Optional<Repository> repoOpt = repoProvider.getRepository(project);
        if (!repoOpt.isPresent()) {
            return Optional.absent();
        }
        // The repository and the walk are both closed on every exit, including the early returns.
        try (Repository repo = repoOpt.get(); RevWalk walk = new RevWalk(repo)) {
            RevCommit merge = walk.parseCommit(ObjectId.fromString(revision));
            // All parents are passed, not just the first two; absent from the ancestor lookup ends
            // the description.
            Optional<RevCommit> ancestor = ancestorFactory.create(repo).apply(merge.getParents());
            if (!ancestor.isPresent()) {
                return Optional.absent();
            }
            // The revision must be a merge: its second parent is taken as the merged-in source.
            String source = merge.getParent(1).getName();
            Optional<List<ToMergeSourceCommits.CommitDescriptor>> commits =
                    sourceCommitsFactory.create(repo).apply(source, ancestor.get().getName());
            if (!commits.isPresent()) {
                return Optional.absent();
            }
            List<String> files = new ArrayList<>();
            // Writes to DisabledOutputStream, since only the list of entries is needed and no
            // patch text.
            try (DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
                diff.setRepository(repo);
                // The second parent is parsed again through the walk so its tree is loaded before
                // the diff reads it.
                for (DiffEntry entry : diff.scan(ancestor.get().getTree(),
                        walk.parseCommit(merge.getParent(1)).getTree())) {
                    // For a deleted file the new path is not a real path, so its old path is kept;
                    // every other change type reports its new path.
                    files.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE
                            ? entry.getOldPath() : entry.getNewPath());
                }
            }
            return Optional.of(new MergeCommitDescriptor(files, commits.get()));
        } catch (IOException | IllegalArgumentException e) {
            LOG.info("Reading merge commit {} of {} failed", revision, project, e);
            return Optional.absent();
        }
    }
}
