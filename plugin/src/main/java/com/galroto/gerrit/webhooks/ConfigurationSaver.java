/*
 * Writes a webhooks project config into a project's repository as a metadata commit, authored and
 * committed by the server identity. save opens the repository and builds a MetaDataUpdate with
 * ref-update events disabled. It then loads the stored state into the given config object before
 * committing it. Any failure while opening, loading or committing is logged and returns false
 * instead of throwing.
 */
package com.galroto.gerrit.webhooks;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigurationSaver {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationSaver.class);

  interface Factory {
    ConfigurationSaver create(Project.NameKey project);
  }

  private final GitRepositoryManager mgr;
  private final PersonIdent serverIdent;
  private final Project.NameKey project;

  @Inject
  ConfigurationSaver(GitRepositoryManager mgr,
                     @GerritPersonIdent PersonIdent serverIdent,
                     @Assisted Project.NameKey project) {
    this.mgr = mgr;
    this.serverIdent = serverIdent;
    this.project = project;
  }

  boolean save(WebhooksProjectConfig config) {
    // try-with-resources closes the repository on every path, including the early false returns.
    try (Repository git = mgr.openRepository(project)) {
      final MetaDataUpdate md = getMetaData(git);

      try {
        // Loading comes first so the commit builds on the revision currently stored. It does not
        // replace the config already set on the object, because WebhooksProjectConfig.onLoad
        // discards what it reads.
        config.load(md);
      } catch (ConfigInvalidException | IOException e) {
        log("Failed to load existing Gerrit webhooks config", e);
        return false;
      }

      try {
        config.commit(md);
        return true;
      } catch (IOException e) {
        log("Failed to update Gerrit webhooks config", e);
        return false;
      }
    } catch (IOException e) {
      log("Failed to open metadata repository for Gerrit webhooks config", e);
      return false;
    }
  }

  /**
   * Author and committer are both the server identity, so these commits never carry a user's name.
   */
  private MetaDataUpdate getMetaData(final Repository git) {
    final MetaDataUpdate md = new MetaDataUpdate(GitReferenceUpdated.DISABLED,
        project, git);
    md.getCommitBuilder().setAuthor(serverIdent);
    md.getCommitBuilder().setCommitter(serverIdent);

    return md;
  }

  /**
   * With debug enabled, the full exception and stack trace are logged. Otherwise only the message
   * and project go out at info level.
   */
  private void log(String msg, Exception e) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(msg, e);
    } else {
      LOG.info("{} for project {} - message: {}", msg, project, e.getMessage());
    }
  }
}
