/*
 * Base for converters whose status text follows one pattern: buildSimpleReason yields "Change
 * <operation> by <user>" plus whatever getReasonIfAvailable returns, as a StringBuilder so
 * subclasses can append more.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.PatchSetRelatedEvent;
import com.google.gerrit.server.data.AccountAttribute;

abstract class SimpleReasonBuilderToOrcReviewData<F extends PatchSetRelatedEvent<?>> extends AbstractToOrcReviewData<F> {

  protected SimpleReasonBuilderToOrcReviewData(
      PatchSetRelatedToOrcReviewData dataTransformer,
      GerritToOrcEventTimeConverter toOrcDateConverter) {
    super(dataTransformer, toOrcDateConverter);
  }

  protected StringBuilder buildSimpleReason(String operation, AccountAttribute by, String withReason) {
    return new StringBuilder()
        .append("Change ").append(operation)
        .append(" by ").append(PatchSetRelatedToOrcReviewData.formatUsernameAndEmail(by))
        .append(getReasonIfAvailable(withReason));
  }
}
