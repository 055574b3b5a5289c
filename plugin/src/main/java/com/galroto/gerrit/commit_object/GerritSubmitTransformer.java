/*
 * Builds a commit specification for a merged change's patch-set revision, unless
 * GerritRepoRefsUpdateCache already lists that project and revision. It opens the project's
 * repository, resolves and parses the revision, and hands the commit to a
 * GerritRevCommitTransformer created for the submitter's username. Parse errors, repository
 * errors, any other Throwable and a null transformer result all yield an absent Optional, with the
 * errors logged.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GerritSubmitTransformer {
	private final static Logger log = LoggerFactory
			.getLogger(GerritSubmitTransformer.class);

	private final GitRepositoryManager repositoryManager;

	private final GerritRevCommitTransformer.Factory factory;

	private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;

	@Inject
	GerritSubmitTransformer(GitRepositoryManager repositoryManager,

	GerritRevCommitTransformer.Factory factory,
			Provider<GerritRepoRefsUpdateCache> updatesRepoCache) {
		this.repositoryManager = repositoryManager;
		this.factory = factory;
		this.updatesRepoCache = updatesRepoCache;
	}

	public Optional<PrivateApi.CommitSpecification> transform(ChangeMergedEvent mergeEvent) {
		try {
			GerritRepoRefsUpdateCache updatedReposCache = updatesRepoCache
					.get();

			// A revision already recorded for the project returns absent before any repository is
			// opened.
			if (updatedReposCache.contains(mergeEvent.change.get().project,
					mergeEvent.patchSet.get().revision)) {
				return Optional.absent();
			}

			final Project.NameKey projectName = Project.NameKey
					.parse(mergeEvent.change.get().project);
			// The transformer reads from this repository, so apply must run before
			// try-with-resources closes it.
			try (Repository repo = repositoryManager.openRepository(projectName)) {
				final GerritRevCommitTransformer commitTransformer = factory
						.create(repo, mergeEvent.submitter.get().username);

				RevCommit submitCommit = null;

				try (RevWalk rw = new RevWalk(repo)) {
					// The revision string is resolved to an object id before it is parsed.
					final ObjectId commitId = repo
							.resolve(mergeEvent.patchSet.get().revision);
					submitCommit = rw.parseCommit(commitId);
				} catch (IOException parseError) {
					final String error = String
							.format("Exception was thrown while commit %s was parsed in repo %s",
									mergeEvent.patchSet.get().revision,
									mergeEvent.change.get().project);
					log.error(error, parseError);

					return Optional.absent();
				}

				// The transformer returns null when it fails, and fromNullable maps that to
				// absent.
				return Optional.fromNullable(commitTransformer
						.apply(submitCommit));
			} catch (IOException accessError) {
				final String error = String
						.format("Exception was thrown while access to repo %s was performed",
								mergeEvent.change.get().project);
				log.error(error, accessError);

				return Optional.absent();
			}
		} catch (Throwable t) {
			log.error("Excpetion was thrown while review was submitted.", t);

			return Optional.absent();
		}
	}
}
