/*
 * Builds the Gitiles URL of one revision of a project from the canonical web URL.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

public class GitilesRevisionLinkProvider {
  private final String url;

  @Inject
  GitilesRevisionLinkProvider(@CanonicalWebUrl String url) {
    this.url = url;
  }

  // Format = "<CANONICAL_GERRIT_URL>/plugins/gitiles/<project>/+/<revision>"
  public String get(Project.NameKey name, String rev) {
    // Neither the project name nor rev is escaped; rev may be any string Gitiles accepts after
    // "+/".
    return String.format("%s/plugins/gitiles/%s/+/%s", url, name.get(), rev);
  }
}
