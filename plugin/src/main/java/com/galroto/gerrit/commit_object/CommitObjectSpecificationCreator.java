/*
 * Turns one queued ref-update event into commit specifications and hands them to the commit-object
 * creation handler. call() opens the repository and asks getCommitsToUpdate for the new commits:
 * it screens the event against the validation and updates caches, then walks from newRev back
 * towards oldRev. It transforms those commits and collapses them into a single jumbo-push
 * specification when their count exceeds the threshold. The push dispatcher is told the retrieval
 * result both on the early exit and just before creation. Interruption is checked between steps
 * and rethrown, other failures are logged and the event is dropped, and the repository is closed
 * and the timing logged on every path.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.transformers.CommitToSha1Transformer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitObjectSpecificationCreator implements Callable<Void> {

    private static final Logger LOG = LoggerFactory
            .getLogger(CommitObjectSpecificationCreator.class);

    /**
     * Filled in order with the commit count, the oldest walked commit and the topmost commit id,
     * where %.8s keeps only the first eight characters of each id, then the topmost message; %n is
     * the platform line separator.
     */
    private static final String JUMBO_PUSH_COMMENT = "Jumbo push with %s commits%n"
        + "%.8s..%.8s%n"
        + "%n"
        + "Topmost commit's message:%n"
        + "%s";
    /**
     * Used to turn the walked commits into ids for the cache updates; null ids are filtered out
     * after mapping.
     */
    private static final Function<RevCommit, String> COMMIT_TO_SHA1_TRANSFORMER =
        new CommitToSha1Transformer();

    private final GitRepositoryManager repositoryManager;
    /**
     * Per project, an id found here stops the walk in getCommitsToUpdate and makes validRefs
     * reject an event whose newRev it holds; fetched through the provider on each use.
     */
    private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;
    /**
     * Unless the event is a merged change, validRefs processes an event only if its newRev is in
     * this cache.
     */
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final GerritRefUpdateTransformer.Factory transformersFactory;
    private final TeamForgeCommitObjectHandler creationHandler;
    private final IsMetaRef isMetaRef;
    private final PushNotificationDispatcher pushDispatcher;
    /**
     * Commit count above which a push is collapsed into one specification;
     * transformEventsToCommitSpecifications also never transforms more than this many commits.
     */
    private final Integer jumboPushThreshold;

    /**
     * Assisted per-instance argument whose event supplies the project, ref name, old and new
     * revisions and the merged-change flag read by every method here.
     */
    private final GerritRevUpdatesCacheHandler.Callback callback;

    /**
     * Guice assisted-injection factory, so each callback gets its own creator with the shared
     * dependencies injected.
     */
    public interface Factory {
        CommitObjectSpecificationCreator create(GerritRevUpdatesCacheHandler.Callback callback);
    }

    @Inject
    CommitObjectSpecificationCreator(final GitRepositoryManager repositoryManager,
            final Provider<GerritRepoRefsUpdateCache> updatesRepoCache,
            final Provider<GerritRepoValidateCache> repoValidationsCache,
            final GerritRefUpdateTransformer.Factory transformersFactory,
            final TeamForgeCommitObjectHandler creationHandler,
            final IsMetaRef isMetaRef,
            @OrcNotificationsSupported final PushNotificationDispatcher pushDispatcher,
            @TeamForgeJumboPushThreshold final Integer jumboPushThreshold,
            @Assisted final GerritRevUpdatesCacheHandler.Callback callback) {
        this.repositoryManager = repositoryManager;
        this.updatesRepoCache = updatesRepoCache;
        this.validationsRepoCache = repoValidationsCache;
        this.transformersFactory = transformersFactory;
        this.creationHandler = creationHandler;
        this.isMetaRef = isMetaRef;
        this.pushDispatcher = pushDispatcher;
        this.jumboPushThreshold = jumboPushThreshold;
        this.callback = callback;
    }

    @Override
    public Void call() throws Exception {
        LOG.info("Processing commit object creation event for the following repository: {}",
                this.callback.event.project);
        LOG.debug("Event data project {}, ref {}, oldRev {}, newRev {}, isChangeMerged {}",
                this.callback.event.project, this.callback.event.refName,
                this.callback.event.oldRev, this.callback.event.newRev,
                this.callback.event.isChangeMergedEvent);

        // Started before the outer try so its finally logs the elapsed time even on early returns
        // and exceptions.
        final StopwatchUtil util = StopwatchUtil.start(LOG);
        try {
            Repository repo = null;
            try {
                repo = getRepoFromEvent(this.callback.event);
                // getRepoFromEvent has already logged the IOException, so the event is simply
                // dropped.
                if (repo == null) {
                    LOG.info(
                            "Couldn't obtain repository {} data. Commit was removed from processing queue.",
                            this.callback.event.project);
                    return null;
                }
                // Checked between each costly step so a cancelled task stops early; the catch
                // below rethrows the exception instead of logging it.
                checkInterrupted();

                CommitsToUpdate commitsToUpdate = getCommitsToUpdate(this.callback.event, repo);
                // For INVALID_REF, RETRIEVAL_ERROR or NO_NEW_COMMITS the dispatcher still receives
                // the status and the list, but no commit object is created.
                if (!CommitsRetrievalStatus.OK.equals(commitsToUpdate.status)) {
                    LOG.debug("No commits to update in repo {} with reason {}.",
                            this.callback.event.project, commitsToUpdate.status.name());
                    this.pushDispatcher.dispatch(this.callback.event, commitsToUpdate);
                    return null;
                }

                ArrayList<PrivateApi.CommitSpecification> tfCommits =
                        transformEventsToCommitSpecifications(repo, commitsToUpdate.commits);
                checkInterrupted();

                // With a threshold of 50, a walk of 51 commits becomes one jumbo specification,
                // while exactly 50 keeps one specification per commit.
                if (commitsToUpdate.commits.size() > this.jumboPushThreshold.intValue()) {
                    tfCommits = modifyToJumboPushCommit(commitsToUpdate.commits, tfCommits,
                            this.callback.event);
                }

                final TeamForgeCommitObjectHandler.UpdateCommitSpecification tfCommitSpec = new TeamForgeCommitObjectHandler.UpdateCommitSpecification(
                        tfCommits, this.callback.event.project, false);
                checkInterrupted();

                // Dispatched before creation, so the notification is sent even if createCommit
                // then throws.
                this.pushDispatcher.dispatch(this.callback.event, commitsToUpdate);

                this.creationHandler.createCommit(tfCommitSpec);
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable e) {
                LOG.error(
                        String
                                .format(
                                        "Exception was thrown while TF CO creation attempt was performed: %s in repository: %s. Commit was removed from processing queue.",
                                        formatCommit(this.callback), this.callback.event.project),
                        e);
            } finally {
                // repo stays null only when opening failed, and nothing needs closing then.
                if (repo != null) {
                    repo.close();
                }
            }
            return null;
        } finally {
            logOperationTime("Commit Object creation", this.callback.event, util);
        }
    }

    /**
     * All commits share one transformer built over a single RevWalk, and results keep the walk
     * order, topmost first.
     */
    private ArrayList<PrivateApi.CommitSpecification> transformEventsToCommitSpecifications(Repository repo,
            List<RevCommit> commits) {
        ArrayList<PrivateApi.CommitSpecification> tfCommits = new ArrayList<>();
        try (RevWalk walk = new RevWalk(repo)) {
            final GerritRefUpdateTransformer transformer = this.transformersFactory.create(
                    this.callback.event, repo, walk);
            // limit runs before the filter, so with a threshold of 3 and commits A, B, C, D where
            // B maps to absent, the result is A and C; it can hold fewer than the threshold.
            commits.stream().map(transformer)
                   .limit(this.jumboPushThreshold) // for jumbo pushes cut it
                   .filter(Optional::isPresent)
                   .forEach(c -> tfCommits.add(c.get()));
            LOG.debug("List of commit objects was obtained with {} commits", commits.size());
        }
        return tfCommits;
    }

    /**
     * Collapses the pushed commits into a single jumbo push commit built from the topmost commit
     * specification. The ids of the remaining commits are invalidated in the validation cache and
     * added to the updates cache.
     * 
     * @param commits the pushed commits, topmost first
     * @param tfCommits the commit specifications, topmost first
     * @param event the update event
     * @return a list holding only the jumbo push commit specification
     */
    private ArrayList<PrivateApi.CommitSpecification> modifyToJumboPushCommit(List<RevCommit> commits,
            List<PrivateApi.CommitSpecification> tfCommits,
            GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
        // Index 0 comes from the first commit of the walk started at newRev.
        final PrivateApi.CommitSpecification topmostCommit = tfCommits.get(0); // get top most commit
        final PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder(topmostCommit);
        builder.setOperation(GerritCommitInfo.getJumboPushOperationString(commits.size()));
        // The diff and delta files are cleared so the collapsed specification does not carry only
        // the topmost commit's file changes.
        builder.setDiff(null);
        builder.setDeltaFiles(Lists.newLinkedList());
        builder.setComment(formatJumboPushComment(topmostCommit, commits));
        // invalidate cache
        final List<String> commitIds = commits.stream()
                                              .skip(1) // first one has been already validated
                                              .map(COMMIT_TO_SHA1_TRANSFORMER)
                                              .filter(Objects::nonNull)
                                              .collect(Collectors.toList());
        // The skipped ids leave the validation cache and enter the updates cache, so later walks
        // stop at them and validRefs rejects events whose newRev is one of them.
        this.validationsRepoCache.get().invalidateAll(event.project, commitIds);
        this.updatesRepoCache.get().addAll(event.project, commitIds);
        return Lists.newArrayList(builder.build());
    }

    private String formatJumboPushComment(PrivateApi.CommitSpecification topmostCommit, List<RevCommit> commits) {
        String noOfCommits = String.valueOf(commits.size());
        // The last walked commit is the oldest; for 120 commits the comment starts "Jumbo push
        // with 120 commits", then the first eight characters of the oldest id, "..", and the first
        // eight of the topmost id.
        String oldRevSha1 = commits.get(commits.size() - 1).getName();
        return String.format(JUMBO_PUSH_COMMENT, noOfCommits, oldRevSha1, topmostCommit.commitId,
                topmostCommit.comment);
    }

    private Repository getRepoFromEvent(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
        Repository repo;
        try {
            // Opening failure is turned into a null return so call() can drop the event without an
            // exception.
            repo = this.repositoryManager.openRepository(Project.NameKey.parse(event.project));
        } catch (final IOException e) {
            final String error = String
                    .format(
                            "Exception was thrown while access to repo %s was performed. No TF Commit Object will be created.",
                            event.project);
            LOG.error(error, e);
            return null;
        }
        return repo;
    }

    private CommitsToUpdate getCommitsToUpdate(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
            Repository repo) {
        final StopwatchUtil util = StopwatchUtil.start(LOG);

        List<RevCommit> result = new ArrayList<>();
        final String operation = "Getting commits to update";
        // Rejected events end here with INVALID_REF and an empty list, skipping the walk entirely.
        if (!validRefs(event)) {
            logOperationTime(operation, event, util);
            return new CommitsToUpdate(CommitsRetrievalStatus.INVALID_REF, result);
        }
        try (RevWalk rw = prepareWalk(repo)) {
            rw.markStart(rw.parseCommit(repo.resolve(event.newRev)));
            // When oldRev is not the zero id, commits reachable from it are excluded; otherwise
            // only the updates-cache check below bounds the walk.
            if (!ObjectId.zeroId().getName().equals(event.oldRev)) {
                rw.markUninteresting(rw.parseCommit(repo.resolve(event.oldRev)));
            }

            RevCommit c;
            while ((c = rw.next()) != null) {
                // Here we break in case commit c from Walk already exists in cache
                // c was already processed when processing previous updates on this repo
                // This is done to not run full walk over full repository history
                if (this.updatesRepoCache.get().contains(event.project, c.getName())) {
                    // The whole walk stops here, so with commits C3, C2, C1 where C2 is cached,
                    // only C3 is collected even if C1 is not cached.
                    break;
                } else {
                    result.add(c);
                }
            }
        } catch (IOException e) {
            String error = String
                    .format(
                            "Exception was thrown when walk over repo was performed for %s repo and starting with commit %s. Empty list is returned.",
                            event.project, event.newRev);
            LOG.error(error, e);
            logOperationTime(operation, event, util);
            // A failed parse or walk yields RETRIEVAL_ERROR with an immutable empty list.
            return new CommitsToUpdate(CommitsRetrievalStatus.RETRIEVAL_ERROR,
                    Collections.<RevCommit> emptyList());
        }
        logOperationTime(operation, event, util);
        // A walk that finds nothing new, for instance because its first commit is already cached,
        // reports NO_NEW_COMMITS.
        return new CommitsToUpdate(result.isEmpty() ? CommitsRetrievalStatus.NO_NEW_COMMITS
                : CommitsRetrievalStatus.OK, result);
    }

    private void logOperationTime(String operation, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
            final StopwatchUtil util) {
        // String.format fills the %s parts and leaves the literal {} for util.stop.
        util.stop(String.format("%s for %s commit for %s ref in %s repo took {}", operation,
                event.newRev, event.refName, event.project));
    }

    /**
     * Builds the walk used by getCommitsToUpdate; the caller's try-with-resources closes it.
     */
    private RevWalk prepareWalk(Repository repo) {
        RevWalk revWalk = new RevWalk(repo);
        revWalk.reset();
        // Probably revWalk should sort oldest commits first in order to create commits in TForge
        // in the same order as in Git.
        revWalk.sort(RevSort.NONE);
        // Only commit ids and parents are needed here, so message bodies are not retained.
        revWalk.setRetainBody(false);
        return revWalk;
    }

    /**
     * Checks if {@code newRev} exists -> ref can be removed, so nothing to do for it, Checks for
     * special meta ref -> no processing for it, Checks that newRev was validated for the repository
     * unless the event is a merged change, Checks that newRev was not already processed for the
     * repository.
     * 
     * @param event the update event
     * @return whether the event should be processed
     */
    private boolean validRefs(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
        // The event is skipped when newRev is the zero id, the ref is a meta ref, newRev was never
        // validated and the event is not a merged change, or newRev was already processed; a
        // merged change bypasses only the validation check.
        if (ObjectId.zeroId().getName().equals(event.newRev) || isMetaRef.test(event.refName)
                || (!event.isChangeMergedEvent && !this.validationsRepoCache.get().contains(event.project,
                        event.newRev)) || this.updatesRepoCache.get().contains(event.project, event.newRev)) {
            LOG.debug("TF CO not considered for the following event with newRev: {} and refName: {}",
                    event.newRev, event.refName);
            return false;
        }
        return true;
    }

    private void checkInterrupted() throws InterruptedException {
        // isInterrupted leaves the thread's flag set when the exception is thrown.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Null revisions become empty, so a null oldRev yields "abc-" for newRev "abc".
     */
    static String formatCommit(GerritRevUpdatesCacheHandler.Callback callback) {
        return Strings.nullToEmpty(callback.event.newRev) + "-"
                + Strings.nullToEmpty(callback.event.oldRev);
    }

    /**
     * Pairs a retrieval status with its commits, topmost first; the private constructor means only
     * this class creates it.
     */
    public static class CommitsToUpdate {

        public final CommitsRetrievalStatus status;
        public final List<RevCommit> commits;

        private CommitsToUpdate(CommitsRetrievalStatus status, List<RevCommit> commits) {
            this.status = status;
            this.commits = commits;
        }
    }

    /**
     * Only OK leads to a commit object; the other statuses are passed to the dispatcher and the
     * event ends.
     */
    public static enum CommitsRetrievalStatus {
        INVALID_REF, RETRIEVAL_ERROR, NO_NEW_COMMITS, OK
    }
}
