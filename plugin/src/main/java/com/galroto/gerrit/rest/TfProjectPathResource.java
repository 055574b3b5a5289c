/*
 * Result of the TeamForgeProjectPath view. It holds the Gerrit project name, fixed at
 * construction, plus the TeamForge path and name that TfProjectPathControl sets afterwards.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestResource;

public class TfProjectPathResource implements RestResource {
  private final String projectName;
  /**
   * Stays null until a setter runs; an empty string here means the project has no TeamForge
   * parent.
   */
  private String teamForgeProjectPath;
  private String teamForgeProjectName;

  public TfProjectPathResource(String projectName) {
    super();
    this.projectName = projectName;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getTeamForgeProjectPath() {
    return teamForgeProjectPath;
  }

  public void setTeamForgeProjectPath(String teamForgeProjectPath) {
    this.teamForgeProjectPath = teamForgeProjectPath;
  }

  public String getTeamForgeProjectName() {
    return teamForgeProjectName;
  }

  public void setTeamForgeProjectName(String teamForgeProjectName) {
    this.teamForgeProjectName = teamForgeProjectName;
  }
}
