package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.google.common.collect.Sets;
import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.util.MagicBranch;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-validation helper that decides which commits of a received push to validate and whether the
 * push is jumbo.
 */
@Singleton
public class GerritCommitDescriptor {

    private static final Logger log = LoggerFactory.getLogger(GerritCommitDescriptor.class);

    private static final String REVWALK_EXCEPTION = "Walking over repository {} failed with exception {}";

    private final GitRepositoryManager repositoryManager;
    private final Integer jumboPushThreshold;
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;

    @Inject
    GerritCommitDescriptor(final GitRepositoryManager repositoryManager,
            @TeamForgeJumboPushThreshold final Integer jumboPushThreshold,
            final Provider<GerritRepoValidateCache> validationsRepoCache,
            final Provider<GerritRepoRefsUpdateCache> updatesRepoCache) {
        this.repositoryManager = repositoryManager;
        this.jumboPushThreshold = jumboPushThreshold;
        this.validationsRepoCache = validationsRepoCache;
        this.updatesRepoCache = updatesRepoCache;
    }


    /**
     * Only when the received commit is the command's new tip are the new commits walked. For any
     * other commit, the caches decide.
     */
    public GerritCommitInfo getCommitInfo(CommitReceivedEvent commitEvent)
            throws CommitValidationException {
        final GerritCommitInfo.Builder builder = new GerritCommitInfo.Builder();

        if (commitEvent.command.getNewId().getName().equals(commitEvent.commit.getName())) {
            final LinkedHashSet<RevCommit> commits = getCommitsCount(commitEvent, builder);
            builder.setCommits(commits);
            // The first collected commit is replaced by the received one, so this is true only
            // when the walk collected nothing.
            builder.setSkipValidation(!commits.contains(commitEvent.commit));
        } else {
            // Validation is skipped for a commit that was never put in the validation cache or is
            // already in the updates cache.
            builder.setSkipValidation(
                    !this.validationsRepoCache.get().contains(commitEvent.project.getNameKey().get(),
                            commitEvent.commit.getName())
                            || this.updatesRepoCache.get().contains(
                                    commitEvent.project.getNameKey().get(),
                                    commitEvent.commit.getName()));
        }

        return builder.build();
    }

    /**
     * Returns the newly pushed commits, tip first. Past the threshold it returns only the tip and
     * may flag a jumbo push.
     */
    private LinkedHashSet<RevCommit> getCommitsCount(CommitReceivedEvent commitEvent,
            final GerritCommitInfo.Builder builder) throws CommitValidationException {
        final LinkedHashSet<RevCommit> commits = Sets.newLinkedHashSet();

        try (Repository repo = this.repositoryManager.openRepository(commitEvent.project.getNameKey());) {
            try (RevWalk revWalk = new RevWalk(repo);) {
                revWalk.reset();
                // in order to walk commits in the same order as git would
                revWalk.sort(RevSort.NONE);
                revWalk.setRetainBody(false);
                // start marker
                revWalk.markStart(revWalk.parseCommit(commitEvent.command.getNewId()));

                // run over refs and mark every branch head and the pushed ref as uninteresting
                // in order to walk only over the newly pushed commits
                markVisited(repo, revWalk, commitEvent.command.getRefName());

                RevCommit c;
                // Once collection has started, cached commits are skipped rather than ending the
                // walk.
                while ((c = revWalk.next()) != null) {
                    // case when commit is already in the system
                    if (this.validationsRepoCache.get().contains(commitEvent.project.getNameKey().get(), c.getName())
                            || this.updatesRepoCache.get().contains(commitEvent.project.getNameKey().get(),
                                    c.getName())) {
                        // if we came to commit which already exists in TF and commits collection
                        // is empty - then we stop doing this. Otherwise we continue to grab commits
                        if (commits.isEmpty()) {
                            break;
                        }
                        continue;
                    } else {
                        // if the set is empty -> then processed commit c is top most,
                        // so the received commit is stored instead
                        if (commits.isEmpty()) {
                            c = commitEvent.commit;
                        }
                        commits.add(c);
                    }
                    // in case number of commits exceeds the jumbo push threshold - then clear
                    // commits and set it to contain only top most commit of type JUMBO_PUSH
                    if (commits.size() > this.jumboPushThreshold) {
                        commits.clear();
                        commits.add(commitEvent.commit);
                        // jumbo push is not flagged for magic branches
                        builder.setJumboPush(!MagicBranch.isMagicBranch(commitEvent.command.getRefName()));
                        break;
                    }
                }
            } catch (IOException e) {
                log.error(REVWALK_EXCEPTION, commitEvent.project.getNameKey(), e);
                // Walk failures surface as CommitValidationException, which is all callers see.
                throw createException(e);
            }
        } catch (RepositoryNotFoundException e) {
            // This should never happen
            log.error(
                    "This should never happen as commit is already pre-validated for repo: {} with exception: {}",
                    commitEvent.project.getNameKey(), e);
            throw createException(e);
        } catch (IOException e) {
            log.error("Reading repository {} failed with exception {}", commitEvent.project.getNameKey(), e);
            throw createException(e);
        }

        return commits;
    }

    /**
     * Marks every branch head uninteresting, plus the pushed ref when it is not a branch. Commits
     * already on any branch are then never counted.
     */
    private void markVisited(Repository repo, RevWalk revWalk, final String refName) {
        for (Ref ref : repo.getAllRefs().values()) {
            // Refs with no object id are skipped before parsing.
            if (ref.getObjectId() == null) {
                continue;
            }

            if (!ref.getName().startsWith(Constants.R_HEADS)) {
                // If it's not a branch, flag it as visited only
                // if it's the current ref we're comparing with
                if (refName == null || !refName.equals(ref.getName())) {
                    continue;
                }
            }

            try {
                // A ref that cannot be parsed as a commit is only logged. Commits reachable from
                // it may then be counted as new.
                revWalk.markUninteresting(revWalk.parseCommit(ref.getObjectId()));
            } catch (IOException e) {
                // Just try with the other refs
                log.warn(String.format("Invalid ref %s", ref.getName()), e);
            }
        }
    }

    private CommitValidationException createException(Exception e) {
        return new CommitValidationException("TeamForge pre-validation internal error", e);
    }
}
