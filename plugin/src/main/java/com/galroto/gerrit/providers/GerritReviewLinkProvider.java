/*
 * Builds a review link by joining the canonical web URL with the change's number.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GerritReviewLinkProvider {
  private final String canonicalWebUrl;

  @Inject
  GerritReviewLinkProvider(@CanonicalWebUrl String canonicalWebUrl) {
    this.canonicalWebUrl = canonicalWebUrl;
  }

  public String get(Change c) {
    // The number is appended with no separator, so the link is right only when canonicalWebUrl
    // ends in a slash.
    return new StringBuilder(canonicalWebUrl).append(c.getChangeId()).toString();
  }
}
