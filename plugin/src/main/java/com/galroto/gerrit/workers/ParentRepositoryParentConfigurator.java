/*
 * Sets a repository's parent project by loading its refs/meta data through RefsMetaProvider,
 * changing the parent name in the in-memory project config, and passing the changed meta to
 * RepositoryUpdateApplier to be written. Failures while loading or writing are logged and not
 * rethrown. A lock failure during saving is logged at info level as an already applied change.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentRepositoryParentConfigurator {
	private static final Logger LOG = LoggerFactory
			.getLogger(ParentRepositoryParentConfigurator.class);

	private final RefsMetaProvider refsMetaProvider;
	private final RepositoryUpdateApplier repoUpdateApplier;

	@Inject
	ParentRepositoryParentConfigurator(RefsMetaProvider refsMetaProvider,
			RepositoryUpdateApplier repoUpdateApplier) {
		this.refsMetaProvider = refsMetaProvider;
		this.repoUpdateApplier = repoUpdateApplier;
	}

	/**
	 * The parent change on the config object is only in memory until apply is called, so apply
	 * must run after setParentName; skipping it leaves the repository unchanged.
	 */
	public void configure(String name, Project.NameKey resolvedParentProj) {
		try {
			RefsMetaProvider.RefsMeta projectMeta = refsMetaProvider.get(name);
			ProjectConfig config = projectMeta.config().projectConfig();

			config.getProject().setParentName(resolvedParentProj);

			repoUpdateApplier.apply(projectMeta);
		} catch (RepositoryNotFoundException e) {
			logExceptionDuringRepoConfigUpdate(e);
		} catch (IOException e) {
			logExceptionDuringRepoConfigUpdate(e);
		} catch (ConfigInvalidException e) {
			logExceptionDuringRepoConfigUpdate(e);
		} catch (RepositoryConfigSaver.LockFailureException e) {
			LOG.info(
					"Parent Repository Parent configuration was already applied for repo {}",
					name);
		}
	}

	private void logExceptionDuringRepoConfigUpdate(Exception e) {
		LOG.error("Exception was thrown during project configuration update", e);
	}
}
