// Stands in for the patched Gerrit host: the project control and ref whose effective permissions a
// ref controller checks.
package com.google.gerrit.server.project;

public class EffectiveControl {
  public final ProjectControl projectControl;
  public final String refName;

  public EffectiveControl(ProjectControl projectControl, String refName) {
    this.projectControl = projectControl;
    this.refName = refName;
  }
}
