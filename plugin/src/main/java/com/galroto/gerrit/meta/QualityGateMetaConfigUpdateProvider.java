/*
 * Creates a QualityGateMetaConfigUpdate for the project through the injected server and sets its
 * commit message before handing it out, so QualityGateMetaConfig keeps that message instead of its
 * own default. A missing project repository surfaces as RepositoryNotFoundException.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

/**
 * Opens an update of the project's quality gate (rules.pl) carrying the given meta object, with the given
 * commit message.
 */
@Singleton
public class QualityGateMetaConfigUpdateProvider {
  private final QualityGateMetaConfigUpdate.Server server;

  @Inject
  QualityGateMetaConfigUpdateProvider(QualityGateMetaConfigUpdate.Server server) {
    this.server = server;
  }

  public QualityGateMetaConfigUpdate get(Project.NameKey nameKey, QualityGateMeta qualityGate, String message)
      throws RepositoryNotFoundException, IOException {
    QualityGateMetaConfigUpdate update = server.create(nameKey, qualityGate);
    update.setMessage(message);
    return update;
  }
}
