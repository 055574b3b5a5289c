/*
 * Supplies LfsProjectsConfig instances built over the project cache and the All-Projects name, for
 * a config file named from the lfs.plugin server setting.
 */
package com.galroto.gerrit.lfs;

import com.google.common.base.Strings;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.Config;

@Singleton
public class LfsConfigurationFactory {

  private final ProjectCache projectCache;
  private final AllProjectsName allProjects;
  private final String configFilename;

  @Inject
  LfsConfigurationFactory(ProjectCache projectCache, AllProjectsName allProjects,
      @GerritServerConfig Config config) {
    this.projectCache = projectCache;
    this.allProjects = allProjects;
    String name = config.getString("lfs", null, "plugin");
    // An unset or empty lfs.plugin gives "lfs.config"; a value of big-files gives
    // "big-files.config".
    configFilename = (Strings.isNullOrEmpty(name) ? "lfs" : name) + ".config";
  }

  public LfsProjectsConfig getProjectsConfig() {
    // Each call builds a new instance, so no loaded state is shared between callers.
    return new LfsProjectsConfig(configFilename, projectCache, allProjects);
  }

}
