/*
 * Creates a TeamForgeRepoConfigUpdate for the project through the injected server, passing the
 * repoConfig it carries. It sets the commit message before returning, so the commit carries this
 * message and not a fallback. A missing project repository surfaces as
 * RepositoryNotFoundException.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

/**
 * Opens an update of the project's TeamForge repository configuration (refs/meta/teamforge) carrying the given meta object, with the given
 * commit message.
 */
@Singleton
public class TeamForgeConfigUpdateProvider {
  private final TeamForgeRepoConfigUpdate.Server server;

  @Inject
  TeamForgeConfigUpdateProvider(TeamForgeRepoConfigUpdate.Server server) {
    this.server = server;
  }

  public TeamForgeRepoConfigUpdate get(Project.NameKey nameKey, TeamForgeRepoConfig repoConfig, String message)
      throws RepositoryNotFoundException, IOException {
    TeamForgeRepoConfigUpdate update = server.create(nameKey, repoConfig);
    update.setMessage(message);
    return update;
  }
}
