package com.galroto.gerrit.lfs;

import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the Large File Storage configuration to the {@code All-Projects}
 * repository
 */
public class ConfigurationSaver {
  private static final Logger LOG =
      LoggerFactory.getLogger(ConfigurationSaver.class);

  private final GitRepositoryManager mgr;
  private final AllProjectsName allProjects;
  private final Provider<PersonIdent> serverIdent;

  @Inject
  ConfigurationSaver(final GitRepositoryManager mgr,
      final AllProjectsName allProjects,
      @GerritPersonIdent final Provider<PersonIdent> serverIdent) {
    this.mgr = mgr;
    this.allProjects = allProjects;
    this.serverIdent = serverIdent;
  }

  /**
   * Loads the projects config, replaces it with the dest config and commits it
   * @param config The projects config to be loaded and committed
   * @param dest The final configuration to be committed
   * @return True if the commit was successful, false otherwise
   */
  boolean save(final LfsProjectsConfig config, final Config dest) {
    // The repository is closed on every return path.
    try (Repository git = mgr.openRepository(allProjects)) {
      final MetaDataUpdate md = getMetaData(git);

      try {
        // The existing config is loaded first so the commit builds on the current All-Projects
        // state; dest then replaces its content as a whole.
        config.load(md);
      } catch (ConfigInvalidException | IOException e) {
        log("Loading existing Gerrit LFS config failed", e);
        return false;
      }
      config.setProjectConfig(dest);
      try {
        // Every failure is logged and turned into false; no exception reaches the caller.
        config.commit(md);
      } catch (IOException e) {
        log("Update of Gerrit LFS config failed", e);
        return false;
      }
    } catch (IOException e) {
      log("Opening metadata repository for Gerrit LFS config failed", e);
      return false;
    }
    return true;
  }

  private MetaDataUpdate getMetaData(final Repository git) {
    // No ref-updated event is fired for this commit.
    final MetaDataUpdate md = new MetaDataUpdate(
        GitReferenceUpdated.DISABLED, allProjects, git);
    // Commits are attributed to the server identity as both author and committer.
    PersonIdent ident = serverIdent.get();
    md.getCommitBuilder().setAuthor(ident);
    md.getCommitBuilder().setCommitter(ident);
    return md;
  }

  private void log(final String msg, final Exception e) {
    // The stack trace is logged only at debug level; otherwise just the message at info.
    if (LOG.isDebugEnabled()) {
      LOG.debug(msg, e);
    } else {
      LOG.info("{} with message {}", msg, e.getMessage());
    }
  }
}
