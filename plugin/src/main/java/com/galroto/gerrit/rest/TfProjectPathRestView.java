/*
 * Serves GET TeamForgeProjectPath for a project by handing the resource to the injected
 * TfProjectPathControl and returning the object it builds.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestReadView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;

public class TfProjectPathRestView
    implements RestReadView<ProjectResource> {
  private final TfProjectPathControl control;

  @Inject
  TfProjectPathRestView(TfProjectPathControl control) {
    this.control = control;
  }

  @Override
  public Object apply(ProjectResource resource)
      throws AuthException, BadRequestException, ResourceConflictException,
      Exception {
    // Errors from fill, such as PreconditionFailedException when a cache entry is missing, pass up
    // to the REST layer unchanged.
    return control.fill(resource);
  }
}
