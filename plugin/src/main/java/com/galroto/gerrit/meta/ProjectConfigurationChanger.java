/*
 * Applies a caller-supplied change to a project's ProjectConfig and commits it. configure opens
 * the project's repository and builds a MetaDataUpdate whose author, committer and message come
 * from the Configurator. It then reads the current ProjectConfig, lets the Configurator edit it,
 * and commits the result.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

public class ProjectConfigurationChanger {

  public interface Factory {
    ProjectConfigurationChanger create(Project.NameKey projectName);
  }

  /**
   * Supplied by callers; getIdent and getCommitMessage are read before configure is called on the
   * loaded config.
   */
  public interface Configurator {
    PersonIdent getIdent();
    void configure(ProjectConfig config) throws IOException;

    /**
     * @return a more precise description about the changes
     */
    String getCommitMessage();
  }

  private final GitRepositoryManager mgr;
  private final Project.NameKey project;

  @Inject
  ProjectConfigurationChanger(GitRepositoryManager mgr,
      @Assisted Project.NameKey project) {
    this.mgr = mgr;
    this.project = project;
  }

  public void configure(Configurator configurator) throws IOException,
      ConfigInvalidException {
    // try-with-resources closes the repository even when reading, configuring or committing
    // throws.
    try (Repository git = mgr.openRepository(project)) {
      MetaDataUpdate refsMetaUpdate = getMetaData(git, configurator);
      ProjectConfig config = ProjectConfig.read(refsMetaUpdate);
      configurator.configure(config);
      config.commit(refsMetaUpdate);
    }
  }

  private MetaDataUpdate getMetaData(Repository git, Configurator configurator) {
    // GitReferenceUpdated.DISABLED means this update fires no ref-updated event when it commits.
    MetaDataUpdate md = new MetaDataUpdate(
        GitReferenceUpdated.DISABLED, project, git);
    PersonIdent ident = configurator.getIdent();
    md.getCommitBuilder().setAuthor(ident);
    md.getCommitBuilder().setCommitter(ident);
    md.setMessage(configurator.getCommitMessage());
    return md;
  }
}
