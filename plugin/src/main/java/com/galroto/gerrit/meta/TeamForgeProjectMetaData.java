/*
 * Metadata holding a single linked application id for a project, compared by that id.
 */
package com.galroto.gerrit.meta;

import java.util.Objects;

public class TeamForgeProjectMetaData extends TeamForgeMetaData {
  private String projectLinkedAppId;
  
  /**
   * Leaves projectLinkedAppId null until setProjectLinkedAppId is called.
   */
  TeamForgeProjectMetaData() {
    super();
  }

  protected TeamForgeProjectMetaData(String projectLinkedAppId) {
    this.projectLinkedAppId = projectLinkedAppId;
  }
    
  @Override
  public int hashCode() {
    // Objects.hash and Objects.equals accept a null id, so two instances whose ids are both null
    // are equal.
    return Objects.hash(projectLinkedAppId);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TeamForgeProjectMetaData) {
      TeamForgeProjectMetaData other = (TeamForgeProjectMetaData) obj;
      return Objects.equals(projectLinkedAppId, other.projectLinkedAppId);
    }
    return false;
  }
  
  public String getProjectLinkedAppId() {
    return projectLinkedAppId;
  }

  void setProjectLinkedAppId(String projectLinkedAppId) {
    this.projectLinkedAppId = projectLinkedAppId;
  }

}
