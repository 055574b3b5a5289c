/*
 * Maps an array of Gerrit approval attributes to a list of Approval by applying
 * ApprovalTransformer to each element, keeping the array order.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.gerrit.common.Nullable;
import com.google.gerrit.server.data.ApprovalAttribute;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApprovalsTransformer {

  private final ApprovalTransformer toApproval;

  @Inject
  public ApprovalsTransformer(ApprovalTransformer toApproval) {
    this.toApproval = toApproval;
  }

  /**
   * A null array returns null rather than an empty list, so callers must check; an empty array
   * gives an empty list.
   */
  @Nullable
  public List<Approval> apply(ApprovalAttribute[] approvalAttributes) {
    if (approvalAttributes == null) {
      return null;
    }
    return Stream.of(approvalAttributes).map(toApproval).collect(Collectors.toList());
  }
}
