/*
 * Finds the merge base of a commit's parents in a given repository with a JGit RevWalk; the static
 * resolveInCurrentContext is also used by ToMergeSourceCommits to load commits into its own walk.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.function.Function;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ToCommonAncestor implements Function<RevCommit[], Optional<RevCommit>> {
  private static final Logger LOG = LoggerFactory.getLogger(ToCommonAncestor.class);

  private final Repository repository;

  @Inject
  ToCommonAncestor(@Assisted Repository repository) {
    this.repository = repository;
  }

  @Override
  public Optional<RevCommit> apply(RevCommit[] parents) {
    // Fewer than two parents means there is no merge, so there is no common ancestor to search
    // for.
    if (parents == null || parents.length < 2)
      return Optional.absent();

    try (RevWalk walk = new RevWalk(repository)) {
      // Only the commit graph is needed, so message bodies are not kept.
      walk.setRetainBody(false);
      walk.setRevFilter(RevFilter.MERGE_BASE);
      for (RevCommit parent : parents) {
        RevCommit commit = resolveInCurrentContext(repository, walk, parent.getName());
        walk.markStart(commit);
      }
      // With the MERGE_BASE filter the first result is a merge base; null, returned when the
      // histories do not meet, becomes absent.
      return Optional.fromNullable(walk.next());
    } catch (IOException e) {
      LOG.info("Getting common ancestor failed", e);
    }
    return Optional.absent();
  }

  static RevCommit resolveInCurrentContext(Repository repository, RevWalk walk, String sha1) throws IOException {
    ObjectId id = repository.resolve(sha1);
    RevCommit commit = walk.parseCommit(id);
    return commit;
  }

  interface Factory {
    ToCommonAncestor create(Repository repository);
  }
}
