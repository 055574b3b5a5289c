/*
 * Flattened view of a Gerrit change for the outgoing payload, made through Guice assisted
 * injection: Factory.create supplies the ChangeAttribute, and the injector supplies the
 * review-link provider and the Identity builder provider.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.providers.ReviewLinkProvider;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

class ChangeData {

  public final String topic;
  public final String id;
  public final int number;
  public final String subject;
  public final Identity owner;
  public final Identity assignee;
  public final String url;
  public final String commitMessage;
  public final Change.Status status;

  interface Factory {
    ChangeData create(ChangeAttribute change);
  }

  @Inject
  ChangeData(ReviewLinkProvider toReviewLink,
      Provider<Identity.Builder> provider,
      @Assisted ChangeAttribute change) {
    this.topic = change.topic;
    this.id = change.id;
    this.number = change.number;
    this.subject = change.subject;
    // Owner and assignee each take their own builder from the provider. The assignee account is
    // passed as is, even when it is null.
    this.owner = provider.get().withAccount(change.owner).build();
    this.assignee = provider.get().withAccount(change.assignee).build();
    // url is computed by ReviewLinkProvider from the whole change attribute, not from a field
    // copied here.
    this.url = toReviewLink.get(change);
    this.commitMessage = change.commitMessage;
    this.status = change.status;
  }
}
