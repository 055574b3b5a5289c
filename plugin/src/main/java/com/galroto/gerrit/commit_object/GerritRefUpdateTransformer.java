/*
 * Turns each commit reached by a ref update into an optional TeamForge commit specification. The
 * constructor picks the push user once and builds a GerritRevCommitTransformer for that user. The
 * submitter is the event's username, or the integration user when that is null, and
 * GerritCommitInfo.selectPushUser chooses between them using the long ref name. apply then parses
 * each input commit with the caller's RevWalk and delegates to that transformer. Parse errors and
 * runtime exceptions are logged and become absent results instead of being thrown.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.transformers.ShortRefToLongRefProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritRefUpdateTransformer implements
		Function<RevCommit, Optional<PrivateApi.CommitSpecification>> {
	private static final Logger LOG = LoggerFactory
			.getLogger(GerritRefUpdateTransformer.class);
	private final GerritRevCommitTransformer commitTransformer;
	private final RevWalk walk;

	/**
	 * Assisted-inject factory: the caller supplies the event, repository and walk, and injection
	 * supplies the other constructor arguments.
	 */
	public interface Factory {
		public GerritRefUpdateTransformer create(
				GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refUpdateInfo,
				Repository repo, RevWalk walk);
	}

	@Inject
	GerritRefUpdateTransformer(
			GerritRevCommitTransformer.Factory factory,

			@TeamForgeIntegrationUser String integrationUser,

			ShortRefToLongRefProvider refsTransformer,

			@Assisted GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refUpdateInfo,

			@Assisted Repository repo, @Assisted RevWalk walk) {
		this.walk = walk;

		String submitter = refUpdateInfo.username != null ? refUpdateInfo.username
				: integrationUser;
		// The event carries a short ref, so it is expanded before selectPushUser compares it.
		String longRef = refsTransformer.getLongRef(refUpdateInfo.refName);
		String username = GerritCommitInfo.selectPushUser(longRef,
				integrationUser, submitter);

		this.commitTransformer = factory.create(repo, username);
	}

	/**
	 * The RevWalk belongs to the caller and is shared across calls, so input is re-parsed in that
	 * walk to make sure its tree and parents are loaded before the commit transformer reads them.
	 */
	@Override
	@Nullable
	public Optional<PrivateApi.CommitSpecification> apply(@Nullable RevCommit input) {
		try {
			RevCommit commit = null;

			try {
				commit = walk.parseCommit(input);
			} catch (IOException e) {
				final String error = String.format(
						"Exception was thrown while commit: %s was parsed",
						input.getName());
				LOG.error(error, e);
				return Optional.absent();
			}

			// The commit transformer returns null when gathering data fails, and fromNullable maps
			// that to absent.
			return Optional.fromNullable(commitTransformer.apply(commit));
		} catch (RuntimeException e) {
			final String error = String.format(
					"Runtime Exception was thrown while commit: %s was parsed",
					input.getName());
			LOG.error(error, e);
			return Optional.absent();
		}
	}
}
