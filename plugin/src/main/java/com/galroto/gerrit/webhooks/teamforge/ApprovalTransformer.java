/*
 * Converts a Gerrit ApprovalAttribute into an Approval. It formats the grant time with
 * DateTimeTransformer, turns the voter's account into an Identity through a builder from the
 * provider, and copies the remaining strings unchanged.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.gerrit.server.data.ApprovalAttribute;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.function.Function;

public class ApprovalTransformer implements Function<ApprovalAttribute, Approval> {

  private final Provider<Identity.Builder> provider;
  private final DateTimeTransformer toDateTime;

  @Inject
  protected ApprovalTransformer(Provider<Identity.Builder> provider, DateTimeTransformer toDateTime) {
    this.provider = provider;
    this.toDateTime = toDateTime;
  }

  @Override
  public Approval apply(ApprovalAttribute approvalAttribute) {
    // grantedOn and by may be absent in the source; the null checks keep null away from the
    // transformers and leave those fields null in the result.
    String grantedOn = approvalAttribute.grantedOn == null ? null : toDateTime.apply(approvalAttribute.grantedOn);
    // The Identity builder is taken from the provider on each call rather than held in a field.
    Identity by =
        approvalAttribute.by == null ? null : provider.get().withAccount(approvalAttribute.by).build();
    Approval.Builder builder = new Approval.Builder()
        .withType(approvalAttribute.type)
        .withDescription(approvalAttribute.description)
        .withValue(approvalAttribute.value)
        .withOldValue(approvalAttribute.oldValue)
        .withGrantedOn(grantedOn)
        .withBy(by);
    return builder.build();
  }
}
