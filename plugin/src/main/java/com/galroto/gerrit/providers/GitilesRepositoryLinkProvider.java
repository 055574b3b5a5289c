/*
 * Builds the Gitiles browse URL of a project from the canonical web URL.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

public class GitilesRepositoryLinkProvider {
  private final String url;

  @Inject
  GitilesRepositoryLinkProvider(@CanonicalWebUrl String url) {
    this.url = url;
  }

  // Format = "<CANONICAL_GERRIT_URL>/plugins/gitiles/<project>"
  public String get(Project.NameKey name) {
    // The project name goes in unescaped, so a nested name such as "a/b" keeps its slash in the
    // path.
    return String.format("%s/plugins/gitiles/%s", url, name.get());
  }
}
