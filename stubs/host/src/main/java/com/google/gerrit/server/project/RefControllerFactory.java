// Stands in for the patched Gerrit host: makes the ref controller of a project control and ref.
package com.google.gerrit.server.project;

public interface RefControllerFactory {
  RefController create(ProjectControl projectControl, EffectiveControl effective);
}
