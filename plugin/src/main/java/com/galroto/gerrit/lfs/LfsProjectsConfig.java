/*
 * Versioned LFS config on refs/meta/config. Readers go through current(), which prefers a config
 * set by load or setProjectConfig and otherwise falls back to the All-Projects copy of the same
 * file held in the project cache. Saving commits exactly the held config as the whole file, so
 * callers load, change or replace it and then commit.
 */
package com.galroto.gerrit.lfs;

import com.google.common.collect.ImmutableList;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

/**
 * The LFS config file on refs/meta/config of All-Projects. Until it is loaded, the sections are
 * read from All-Projects in the project cache; saving writes the config set last as the whole
 * file.
 */
public class LfsProjectsConfig extends VersionedMetaData {
  private final String configFilename;
  private final ProjectCache projectCache;
  private final AllProjectsName allProjects;
  private Config projectConfig;

  public LfsProjectsConfig(String configFilename, ProjectCache projectCache,
      AllProjectsName allProjects) {
    this.configFilename = configFilename;
    this.projectCache = projectCache;
    this.allProjects = allProjects;
  }

  /**
   * The section of the namespace (names compared ignoring case), or null when there is none.
   */
  public LfsProjectConfigSection getForProject(String namespace) {
    // Matching ignores case, but the section is built with the stored subsection name. So "Tools"
    // finds [lfs "tools"] and reads its keys, and the first match in subsection order wins.
    Config cfg = current();
    for (String section : cfg.getSubsections(LfsProjectConfigSection.LFS)) {
      if (section.equalsIgnoreCase(namespace)) {
        return new LfsProjectConfigSection(cfg, section);
      }
    }
    return null;
  }

  public List<LfsProjectConfigSection> getConfigSections() {
    Config cfg = current();
    ImmutableList.Builder<LfsProjectConfigSection> sections = ImmutableList.builder();
    for (String section : cfg.getSubsections(LfsProjectConfigSection.LFS)) {
      sections.add(new LfsProjectConfigSection(cfg, section));
    }
    return sections.build();
  }

  public void setProjectConfig(Config projectConfig) {
    this.projectConfig = projectConfig;
  }

  private Config current() {
    if (projectConfig != null) {
      return projectConfig;
    }
    ProjectState state = projectCache.get(allProjects);
    // When All-Projects is not in the cache, an empty Config is used, so lookups find no section
    // and the section list is empty.
    return state != null ? state.getConfig(configFilename).get() : new Config();
  }

  @Override
  protected String getRefName() {
    return RefNames.REFS_CONFIG;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    // From here on, reads use this loaded config instead of the project cache.
    projectConfig = readConfig(configFilename);
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
    // A message the caller already set is kept; the default is used only when the message is null
    // or empty.
    if (commit.getMessage() == null || commit.getMessage().isEmpty()) {
      commit.setMessage("Update LFS configuration from TeamForge\n");
    }
    saveConfig(configFilename, projectConfig);
    return true;
  }
}
