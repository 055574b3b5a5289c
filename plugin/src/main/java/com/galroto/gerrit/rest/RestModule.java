/*
 * Registers a GET view named TeamForgeProjectPath on Gerrit project resources, served by
 * TfProjectPathRestView.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestApiModule;
import com.google.gerrit.server.project.ProjectResource;

public class RestModule extends RestApiModule {
  @Override
  protected void configure() {
    get(ProjectResource.PROJECT_KIND, "TeamForgeProjectPath")
        .to(TfProjectPathRestView.class);
  }
}
