/*
 * Turns a ref-updated event into a PushEvent. It combines the converters for time, repository,
 * project and pusher with a commit listing read directly from the Git repository. ignore passes
 * the ref name to the base class's check, which is configured through isIgnoreInternalRefs. The
 * commit listing opens and closes its own repository, walk and diff formatter on every call. An
 * IOException while reading commits is logged and yields the commits collected up to that point.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the TeamForge payload of a ref-updated event: the ref, both revisions, the pusher and
 * the pushed commits (at most maxPushCommitsNo, newest first) with the paths each one added,
 * modified or removed (at most maxPushPathsNo a commit).
 */
class PushEventTransformer extends AbstractEventTransformer<RefUpdatedEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(PushEventTransformer.class);

  public static class PushEvent extends AbstractEvent {
    public static final String TYPE = "ref-updated";

    public final String ref;
    public final String before;
    public final String after;
    public final Identity pusher;
    public final List<Commit> commits;

    PushEvent(String eventCreatedOn, Repository repository, TeamForgeProject project,
        RefUpdateAttribute refUpdate, Identity pusher, List<Commit> commits) {
      super(TYPE, eventCreatedOn, repository, project);
      this.ref = refUpdate.refName;
      this.before = refUpdate.oldRev;
      this.after = refUpdate.newRev;
      this.pusher = pusher;
      this.commits = commits;
    }
  }

  public static class Commit {
    public String id;
    public String message;
    public String url;
    public String timestamp;
    public String authorName;
    public String authorEmail;
    /**
     * Starts empty for every commit and is filled by toCommit.
     */
    public final List<String> added = new ArrayList<>();
    public final List<String> modified = new ArrayList<>();
    public final List<String> removed = new ArrayList<>();
  }

  private final TeamForgeConfiguration cfg;
  private final DateTimeTransformer toDateTime;
  private final RepositoryTransformer toRepository;
  private final TeamForgeProjectTransformer toProject;
  private final Provider<Identity.Builder> provider;
  private final GitRepositoryProvider repoProvider;
  private final CommitUrlProvider commitUrl;

  @Inject
  PushEventTransformer(TeamForgeConfiguration cfg, DateTimeTransformer toDateTime,
      RepositoryTransformer toRepository, TeamForgeProjectTransformer toProject,
      Provider<Identity.Builder> provider, GitRepositoryProvider repoProvider,
      CommitUrlProvider commitUrl) {
    super(cfg.isIgnoreInternalRefs());
    this.cfg = cfg;
    this.toDateTime = toDateTime;
    this.toRepository = toRepository;
    this.toProject = toProject;
    this.provider = provider;
    this.repoProvider = repoProvider;
    this.commitUrl = commitUrl;
  }

  @Override
  public boolean ignore(RefUpdatedEvent event) {
    return ignore(event.getRefName());
  }

  @Override
  public Optional<EventTransformer.Event> apply(RefUpdatedEvent event) {
    Project.NameKey project = event.getProjectNameKey();
    RefUpdateAttribute refUpdate = event.refUpdate.get();
    // A missing submitter gives a null pusher. Each event gets its own builder from the provider,
    // so no account carries over between events.
    Identity pusher = event.submitter == null ? null
        : provider.get().withAccount(event.submitter.get()).build();
    // A project that the project converter cannot resolve is sent as null.
    return Optional.of(new PushEvent(toDateTime.apply(event.eventCreatedOn),
        toRepository.apply(project), toProject.apply(project).orElse(null), refUpdate, pusher,
        commits(project, refUpdate)));
  }

  private List<Commit> commits(Project.NameKey project, RefUpdateAttribute refUpdate) {
    List<Commit> commits = new ArrayList<>();
    // JGit's zero id as the new revision marks a deleted ref, which has no commits to list.
    if (ObjectId.zeroId().getName().equals(refUpdate.newRev)) {
      return commits;
    }
    com.google.common.base.Optional<org.eclipse.jgit.lib.Repository> repo = repoProvider.getRepository(project);
    // A missing repository gives an empty list rather than a failure.
    if (!repo.isPresent()) {
      return commits;
    }
    // All three resources are closed when the block ends, also on failure. The formatter writes to
    // a disabled stream because only the list of changed paths is needed.
    try (org.eclipse.jgit.lib.Repository repository = repo.get(); RevWalk walk = new RevWalk(repository);
        DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
      diff.setRepository(repository);
      walk.markStart(walk.parseCommit(ObjectId.fromString(refUpdate.newRev)));
      // For an update, commits already reachable from the old revision are excluded. For a new
      // ref, the walk covers the whole history reachable from the new revision, bounded only by
      // the commit limit.
      if (!ObjectId.zeroId().getName().equals(refUpdate.oldRev)) {
        walk.markUninteresting(walk.parseCommit(ObjectId.fromString(refUpdate.oldRev)));
      }
      RevCommit c;
      // next is called before the size test, so one commit past the limit is read but not kept.
      // For example, a limit of 20 with 50 new commits keeps the first 20 commits the walk yields.
      while ((c = walk.next()) != null && commits.size() < cfg.getMaxPushCommitsNo()) {
        commits.add(toCommit(project, walk, diff, c));
      }
    } catch (IOException e) {
      // The commits gathered before the failure are still returned.
      LOG.warn("Reading the commits of {} {} failed", project, refUpdate.refName, e);
    }
    return commits;
  }

  private Commit toCommit(Project.NameKey project, RevWalk walk, DiffFormatter diff, RevCommit c)
      throws IOException {
    Commit commit = new Commit();
    commit.id = c.getName();
    commit.message = c.getFullMessage();
    commit.url = commitUrl.get(project, c);
    // getCommitTime returns whole seconds as an int, and the cast selects the primitive overload.
    commit.timestamp = toDateTime.apply((long) c.getCommitTime());
    commit.authorName = c.getAuthorIdent().getName();
    commit.authorEmail = c.getAuthorIdent().getEmailAddress();
    // Only the first parent is diffed against, so a merge lists its changes relative to that
    // parent. Parsing the parent makes its tree available.
    RevCommit parent = c.getParentCount() > 0 ? walk.parseCommit(c.getParent(0)) : null;
    int paths = 0;
    // A root commit is diffed against a null tree, so all of its paths come out as added.
    for (DiffEntry entry : diff.scan(parent == null ? null : parent.getTree(), c.getTree())) {
      // Counts before testing, so with a limit of 3 the first three entries are kept and the
      // fourth ends the loop.
      if (paths++ >= cfg.getMaxPushPathsNo()) {
        break;
      }
      if (entry.getChangeType() == DiffEntry.ChangeType.ADD) {
        commit.added.add(entry.getNewPath());
      } else if (entry.getChangeType() == DiffEntry.ChangeType.DELETE) {
        // Only the old path of a deleted file is a real path, because its new path is JGit's null
        // placeholder.
        commit.removed.add(entry.getOldPath());
      } else {
        // Every other change type is filed as modified under its new path.
        commit.modified.add(entry.getNewPath());
      }
    }
    return commit;
  }
}
