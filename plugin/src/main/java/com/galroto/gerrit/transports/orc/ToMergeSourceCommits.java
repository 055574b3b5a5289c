/*
 * Lists the commits a merge brings in: those reachable from the source revision but not from the
 * common ancestor, newest commit time first, minus any rejected by
 * MarkPullRequestParentsUninteresting. Each commit becomes a CommitDescriptor with its full id, a
 * 7-character abbreviation and its first message line. An IOException yields absent, so an empty
 * list and a failure stay distinguishable.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ToMergeSourceCommits {
  static class CommitDescriptor {
    public final String revision;
    public final String abbreviation;
    public final String header;

    CommitDescriptor(String revision, String abbreviation, String header) {
      this.revision = revision;
      this.abbreviation = abbreviation;
      this.header = header;
    }
  }

  interface Factory {
    ToMergeSourceCommits create(Repository repository);
  }

  private static final Logger LOG = LoggerFactory.getLogger(ToMergeSourceCommits.class);
  /**
   * Returns null for a null commit; the stream drops such entries afterwards.
   */
  private static final Function<RevCommit, CommitDescriptor> TO_DESCRIPTOR =
      new Function<RevCommit, CommitDescriptor>() {
        @Override
        public CommitDescriptor apply(RevCommit input) {
          if (input == null) return null;
          return new CommitDescriptor(input.getName(), input.abbreviate(7).name(), input.getShortMessage());
        }
      };

  private final MarkPullRequestParentsUninteresting.Factory pullReqestParentsMarkerFactory;
  private final Repository repository;

  @Inject
  ToMergeSourceCommits(
      MarkPullRequestParentsUninteresting.Factory pullReqestParentsMarkerFactory,
      @Assisted Repository repository) {
    this.pullReqestParentsMarkerFactory = pullReqestParentsMarkerFactory;
    this.repository = repository;
  }

  public Optional<List<CommitDescriptor>> apply(String source, String commonAncestor) {
    // The list is collected inside the try because the stream reads lazily from the walk, and the
    // walk is closed on leaving the block.
    try (RevWalk walk = new RevWalk(repository)) {
      walk.sort(RevSort.COMMIT_TIME_DESC);

      // Both commits are parsed in this walk, because markStart and markUninteresting take the
      // walk's own RevCommit objects.
      walk.markStart(ToCommonAncestor.resolveInCurrentContext(repository, walk, source));
      // Marking the ancestor uninteresting also hides all of its ancestors, so only commits after
      // the fork remain.
      walk.markUninteresting(ToCommonAncestor.resolveInCurrentContext(repository, walk, commonAncestor));
      MarkPullRequestParentsUninteresting pullRequestParentsMarker =
          pullReqestParentsMarkerFactory.create(walk);

      return Optional.of(Streams.stream(walk)
          .filter(pullRequestParentsMarker)
          .map(TO_DESCRIPTOR)
          .filter(Objects::nonNull)
          .collect(Collectors.toList()));
    } catch (IOException e) {
      LOG.info("Getting merge source commits failed with error", e);
    }
    return Optional.absent();
  }
}
