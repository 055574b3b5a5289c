/*
 * Turns a push notification into a git-push ORC record. It yields nothing for a meta ref whose
 * commits status is an invalid ref, when repository metadata, the schema or the Git repository
 * can't be obtained, for a change-merged event, or when no operation is determined. Change-merged
 * events are parked in an in-memory cache keyed by project, ref and revision. A later fast-forward
 * push to that revision, or a merge commit with that revision as a parent, takes the parked event
 * and reports its commits. Push size comes from walking commits between the old and new revision
 * with one of three walkers.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.transformers.CommitToSha1Transformer;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates {@link OrcData} instance representing git push data from
 * {@link OrcPushNotificationEvent} object. This class uses helper providers
 * to obtain data required to fill {@link OrcGitPushData}.
 */
@Singleton
public class PushNotificationToOrcGitPushData implements
  Function<OrcPushNotificationEvent, Optional<OrcData>> {

  private static final Logger LOG =
    LoggerFactory.getLogger(PushNotificationToOrcGitPushData.class);
  private static final CommitToSha1Transformer TO_SHA1 =
    new CommitToSha1Transformer();

  private final OrcGitPushSchemaProvider gitPushSchemaProvider;
  private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
  private final GerritToOrcEventTimeConverter toOrcDateConverter;
  private final GitRepositoryProvider repoProvider;
  private final GitPushOperationProvider operationProvider;
  private final GitPushDescriptionProvider descriptionProvider;
  private final GitPushLinkProvider linkProvider;
  private final IsMetaRef isMetaRef;
  private final Provider<OrcGitPushData.Builder> builderProvider;
  private final RepositorySizeMappingCache sizeCache;
  /**
   * Parked change-merged events keyed by getUniqueId. Entries leave only through the invalidate
   * calls in this class, as the cache is built without size or time limits.
   */
  private final Cache<String, OrcPushNotificationEvent> changeMergedCache;
  /**
   * All three walkers count the commits a prepared RevWalk yields, that is, those reachable from
   * newRev but not from the operation's before revision. apply picks one per push.
   */
  private final RepoWalker repoWalker;
  private final RepoWalker clearingCacheWalker;
  private final RepoWalker newBranchCreationWalker;

  private final String gerritUrl;
  /**
   * When a push carries more commits than this, the associated ids are reduced to the head
   * revision alone.
   */
  private final Integer jumboPushThreshold;

  @Inject
  PushNotificationToOrcGitPushData(
    final OrcGitPushSchemaProvider gitPushSchemaProvider,
    final TeamForgeExtendedRepositoryDataProvider repoData,
    final GerritToOrcEventTimeConverter toOrcDateConverter,
    final GitRepositoryProvider repoProvider,
    final GitPushOperationProvider operationProvider,
    final GitPushDescriptionProvider descriptionProvider,
    final GitPushLinkProvider linkProvider,
    final IsMetaRef isMetaRef,
    final Provider<OrcGitPushData.Builder> builderProvider,
    final RepositorySizeMappingCache sizeCache,
    @CanonicalWebUrl final String canonicalWebUrl,
    @TeamForgeJumboPushThreshold final Integer jumboPushThreshold) {

    this.gitPushSchemaProvider = gitPushSchemaProvider;
    this.repoDataProvider = repoData;
    this.toOrcDateConverter = toOrcDateConverter;
    this.repoProvider = repoProvider;
    this.operationProvider = operationProvider;
    this.descriptionProvider = descriptionProvider;
    this.linkProvider = linkProvider;
    this.isMetaRef = isMetaRef;
    this.builderProvider = builderProvider;
    this.sizeCache = sizeCache;
    this.changeMergedCache = CacheBuilder.newBuilder().build();
    this.repoWalker = new RepoWalker() {
      @Override
      public long walk(final RevWalk revWalk,
        final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent
          event) throws IOException {
        LOG.trace("repoWalker for {}, ref {}", event.project, event.refName);
        long size = 0;
        while (revWalk.next() != null) {
          size += 1;
        }
        return size;
      }
    };
    this.clearingCacheWalker = new RepoWalker() {
      @Override
      public long walk(RevWalk revWalk,
        GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event)
        throws IOException {
        LOG.trace("clearingCacheWalker for {}, ref {}, newRev {}",
          event.project, event.refName, event.newRev);
        long size = 0;
        RevCommit commit;
        // Each commit walked here is now covered by this push, so any change-merged event parked
        // under that commit is dropped rather than matched later.
        while ((commit = revWalk.next()) != null) {
          String uniqueId = getUniqueId(event, commit.getName());
          changeMergedCache.invalidate(uniqueId);
          size += 1;
        }
        return size;
      }
    };
    this.newBranchCreationWalker = new RepoWalker() {
      @Override
      public long walk(RevWalk revWalk,
        GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event)
        throws IOException {
        LOG.trace("newBranchCreationWalker for {}, ref {}, newRev {}",
          event.project, event.refName, event.newRev);
        long size = 0;
        RevCommit commit;
        while ((commit = revWalk.next()) != null) {

          // Reuses sizes stored by earlier branch creations. For example, a new branch at C whose
          // parent B was stored with size 10 gives C (no entry, +1), then B (+10, stop), so the
          // size is 11.
          Long sizeForCommit = sizeCache.getSizeForProject(event.project,
            commit.getName());
          if (sizeForCommit != null) {
            LOG.trace("newBranchCreationWalker for {}, ref {} saved {} " +
              "revWalks", event.project, event.refName, sizeForCommit);
            size += sizeForCommit;
            break;
          } else {
            size += 1;
          }
        }
        // Stores the total under the new tip so a branch later created from it can stop the walk
        // there.
        sizeCache.putSizeForProject(event.project, event.newRev, size);
        return size;
      }
    };
    gerritUrl = canonicalWebUrl;
    this.jumboPushThreshold = jumboPushThreshold;
  }

  @Override
  public Optional<OrcData> apply(OrcPushNotificationEvent pushEvent) {
    CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate = pushEvent.commitsToUpdate;
    // Only meta refs whose commits could not be resolved as a valid ref are dropped. An invalid
    // status on any other ref still proceeds.
    if (CommitObjectSpecificationCreator.CommitsRetrievalStatus.INVALID_REF.equals(commitsToUpdate.status) &&
            isMetaRef.test(pushEvent.event.refName)) {
      LOG.info("Ref {} not considered for 'git-push' notification in project {}", pushEvent.event.refName, pushEvent.event.project);

      return Optional.absent();
    }
    GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent = pushEvent.event;

    Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(refEvent.project);
    if (!repoData.isPresent()) {
      LOG.warn("Getting repo {} meta data failed", refEvent.project);
      return Optional.absent();
    }

    Optional<OrcSchema> schemaOpt = gitPushSchemaProvider.get();
    if (!schemaOpt.isPresent()) {
      LOG.info("Getting 'git-push' schema data failed");
      return Optional.absent();
    }

    Optional<Repository> repoOpt = repoProvider.getRepository(refEvent.project);
    if (!repoOpt.isPresent()) {
      LOG.info("Getting Git repo {} for ref {} update operation not possible",
        refEvent.project, refEvent.refName);

      return Optional.absent();
    }
    // The same id format is used for parking and for lookup, so a change-merged event and the push
    // that lands its revision produce equal keys.
    String uniqueId = getUniqueId(refEvent, refEvent.newRev);
    // The change-merged event is only remembered here. The record is sent when the matching
    // fast-forward push arrives and finds it.
    if (refEvent.isChangeMergedEvent) {
        changeMergedCache.put(uniqueId, pushEvent);

      LOG.debug("Review {} under submission. Event was skipped", uniqueId);

      return Optional.absent();
    }

    try(Repository repository = repoOpt.get()) {
      Optional<OrcGitPushData.Operation> operationOpt =
        operationProvider.get(repository, pushEvent);

      if (!operationOpt.isPresent()) {
        return Optional.absent();
      }
      OrcGitPushData.Operation operation = operationOpt.get();
      // Branch creation has no before revision to stop the walk, so it uses the walker that can
      // stop early on a cached size.
      RepoWalker walker = operation.action.equals(OrcGitPushData.Action.CREATE)
        ? newBranchCreationWalker : repoWalker;
      Optional<OrcPushNotificationEvent> relatedChangeMergedEvent =
        getRelatedChangeMergeEvent(repository, refEvent, uniqueId,
          operation);
      // On a match, the merged event's commit list and new revision replace the push's own. The
      // walk then clears cached events for every commit it passes.
      if (relatedChangeMergedEvent.isPresent()) {
        commitsToUpdate = relatedChangeMergedEvent.get().commitsToUpdate;
        operation = new OrcGitPushData.Operation(operation.action,
          operation.before, Optional.of(relatedChangeMergedEvent.get().event.
          newRev));
        walker = clearingCacheWalker;
      }
      OrcSchema schema = schemaOpt.get();
      OrcGitPushData.Builder builder = builderProvider.get()
        .withSchema(schema)
        .withStatus(new OrcGitPushData.Status(operation.action.getStatus(),
			         "success"))
        .withEventTime(toOrcDateConverter.apply(refEvent.eventCreatedOn))
        .withRemoteId(getRemoteId(repository, refEvent, operation))
        .withCreatedBy(refEvent)
        .withServer(gerritUrl)
        .withRepository(repoData, refEvent)
        .withLinkTo(linkProvider.get(refEvent, repoData, operation))
        .withOperation(operation)
        .withSize(walkOverParents(refEvent, repository, operation,
          pushEvent.commitsToUpdate, walker))
        .withDistinctSize(getDistinctSize(operation, commitsToUpdate))
        .withDescription(descriptionProvider.get(repoData, operation.action, refEvent))
        .withAssociatedRemoteId(getAssociatedIds(operation,
          commitsToUpdate));

      return Optional.of(builder.build());
    }
  }

  /**
   * For example, project "p", ref "refs/heads/main" and rev "abc" give "p_refs/heads/main_abc".
   */
  private String getUniqueId(
    final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
    final String rev) {
    return String.format("%s_%s_%s", refEvent.project, refEvent.refName, rev);
  }

  /**
   * Only fast-forwards are matched. It tries the new revision itself, then each parent of a merge
   * commit. A hit is removed from the cache so it is used once.
   */
  private Optional<OrcPushNotificationEvent> getRelatedChangeMergeEvent(
    Repository repository,
    GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
    String uniqueId,
    OrcGitPushData.Operation operation) {
    if (OrcGitPushData.Action.FAST_FORWARD != operation.action) {

      LOG.debug("{} is Non-FF operation {}", uniqueId, operation.action);

      return Optional.absent();
    }

    Optional<OrcPushNotificationEvent> event =
      Optional.fromNullable(changeMergedCache.getIfPresent(uniqueId));
    if (event.isPresent()) {
      changeMergedCache.invalidate(uniqueId);

      LOG.debug("{} is in short term cache", uniqueId);

      return event;
    }

    try (RevWalk revWalk = prepareRevWalk(repository)) {
      RevCommit commit = revWalk.parseCommit(
        repository.resolve(refEvent.newRev));
      RevCommit[] parents = commit.getParents();
      // A single-parent commit is looked up only under its own id, done above. A root commit has
      // no parents, so the loop below finds nothing.
      if (parents.length == 1) {
        return Optional.absent();
      }
      for (RevCommit parent : parents) {
        String parentUniqueId =
          getUniqueId(refEvent, parent.name());
        event =
          Optional.fromNullable(changeMergedCache.getIfPresent(parentUniqueId));
        if (event.isPresent()) {
          changeMergedCache.invalidate(parentUniqueId);

          LOG.debug("{} is post review commit", parentUniqueId);

          return event;
        }
      }
    } catch (RevisionSyntaxException | IOException e) {
      LOG.error("Exception was thrown while walk over repo {} was performed",
        refEvent.project, e);
    }
    return Optional.absent();
  }

  /**
   * No sorting and no retained commit bodies, because the walkers only count commits and read
   * their ids.
   */
  private RevWalk prepareRevWalk(Repository repository) {
    RevWalk revWalk = new RevWalk(repository);
    revWalk.sort(RevSort.NONE);
    revWalk.setRetainBody(false);
    return revWalk;
  }

  /**
   * The number of commits in the commit list, as text, or null when size is not reported.
   */
  private String getDistinctSize(final OrcGitPushData.Operation operation,
    final CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
    if (ignoreSize(operation, commitsToUpdate)) {
      return null;
    }
    return String.valueOf(commitsToUpdate.commits.size());
  }

  /**
   * Marks newRev as the start and the before revision as uninteresting, so the walker sees only
   * new commits. Returns null when size is skipped or the walk fails.
   */
  private String walkOverParents(GerritRevUpdatesCachedQueue.
    SerializableGerritRevUpdateEvent refEvent,
                                 Repository repository,
                                 OrcGitPushData.Operation operation,
                                 CommitObjectSpecificationCreator.
                                   CommitsToUpdate commitsToUpdate,
                                 RepoWalker walker) {
    if (ignoreSize(operation, commitsToUpdate)) {
      return null;
    }

    try (RevWalk revWalk = prepareRevWalk(repository)) {
      RevCommit start = revWalk.parseCommit(
        repository.resolve(refEvent.newRev));
      revWalk.markStart(start);
      // Without a before revision, every commit reachable from newRev is walked.
      if (operation.before.isPresent()) {
        revWalk.markUninteresting(revWalk.parseCommit(
          repository.resolve(operation.before.get())));
      }
      long size = walker.walk(revWalk, refEvent);

      return String.valueOf(size);
    } catch (RevisionSyntaxException | IOException e) {
      LOG.error("Exception was thrown while walk over repo {} was performed",
        refEvent.project, e);
    }
    return null;
  }

  /**
   * Deletes and rewinds add no commits, and a failed commit retrieval has no reliable count, so
   * size fields are left out.
   */
  private boolean ignoreSize(
    final OrcGitPushData.Operation operation,
    final CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
    return OrcGitPushData.Action.DELETE.equals(operation.action) ||
      OrcGitPushData.Action.REWIND.equals(operation.action) ||
      CommitObjectSpecificationCreator.CommitsRetrievalStatus.RETRIEVAL_ERROR
        .equals(commitsToUpdate.status);
  }

  /**
   * Lists the SHA-1 of each commit, then the head revision (the before revision for a delete),
   * with duplicates removed and first-seen order kept. For example, commits [a, b] with head b
   * give [a, b].
   */
  private List<String> getAssociatedIds(final OrcGitPushData.Operation operation,
    final CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
    if (commitsToUpdate.commits.size() > jumboPushThreshold) {
      return getCommitAsList(operation.head);
    }

    final Optional<String> commit = operation.action.equals(OrcGitPushData.Action.DELETE) ?
      operation.before : operation.head;

    return Stream.concat(
        commitsToUpdate.commits.stream().map(TO_SHA1).filter(Objects::nonNull),
        getCommitAsList(commit).stream()).distinct().collect(Collectors.toList());
  }

  private List<String> getCommitAsList(final Optional<String> commit) {
    return commit.isPresent() ? Lists.newArrayList(commit.get()) : Collections.emptyList();
  }

  /**
   * Built as the contracted ref name, then the old revision unless creating, then the new revision
   * unless deleting, then the project. An update gives "ref_abc123_def456_project".
   */
  private String getRemoteId(
    final Repository repository,
    final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
    final OrcGitPushData.Operation op) {
    final StringBuilder remoteId = new StringBuilder(GitPushDescriptionProvider.contractRefName(refEvent.refName));

    if (!OrcGitPushData.Action.CREATE.equals(op.action)) {
      final String oldRev = contractRev(repository, refEvent.oldRev);
      remoteId.append('_').append(oldRev);
    }
    if (!OrcGitPushData.Action.DELETE.equals(op.action)) {
      final String newRev = contractRev(repository, op.head.get());
      remoteId.append('_').append(newRev);
    }

    return remoteId.append('_').append(refEvent.project).toString();
  }

  /**
   * Shortens a revision to a six-character abbreviation. If resolving throws IOException, the
   * revision is returned as given.
   */
  private String contractRev(final Repository repository, final String rev) {
    try {
      ObjectId objectId = repository.resolve(rev);
      return objectId.abbreviate(6).name();
    } catch (IOException ignored) {
      return rev;
    }
  }

  private interface RepoWalker {
    long walk(RevWalk revWalk, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event)
      throws IOException;
  }
}
