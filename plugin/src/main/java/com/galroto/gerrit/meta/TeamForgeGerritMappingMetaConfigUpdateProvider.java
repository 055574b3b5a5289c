/*
 * Creates a TeamForgeGerritMappingMetaConfigUpdate for the project through the injected server,
 * giving it the mapping holder. It sets the commit message before returning, so
 * TeamForgeGerritMappingMetaConfig keeps that message rather than its default. A missing project
 * repository surfaces as RepositoryNotFoundException.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

/**
 * Opens an update of the project's repo category mappings (TeamForgeGerritMappings.xml) carrying the given meta object, with the given
 * commit message.
 */
@Singleton
public class TeamForgeGerritMappingMetaConfigUpdateProvider {
  private final TeamForgeGerritMappingMetaConfigUpdate.Server server;

  @Inject
  TeamForgeGerritMappingMetaConfigUpdateProvider(TeamForgeGerritMappingMetaConfigUpdate.Server server) {
    this.server = server;
  }

  public TeamForgeGerritMappingMetaConfigUpdate get(Project.NameKey nameKey, TeamForgeGerritMappingMeta mapping, String message)
      throws RepositoryNotFoundException, IOException {
    TeamForgeGerritMappingMetaConfigUpdate update = server.create(nameKey, mapping);
    update.setMessage(message);
    return update;
  }
}
