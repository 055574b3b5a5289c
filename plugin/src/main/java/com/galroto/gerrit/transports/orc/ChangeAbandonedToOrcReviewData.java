/*
 * Maps an abandon event to a discarded status whose text comes from buildSimpleReason with the
 * word "abandoned", the abandoner and the abandon reason. The time and creator handling are
 * inherited.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeAbandonedNotificationEvent;
import com.google.gerrit.server.events.ChangeAbandonedEvent;
import com.google.inject.Inject;

public class ChangeAbandonedToOrcReviewData extends SimpleReasonBuilderToOrcReviewData<ChangeAbandonedNotificationEvent> {

    @Inject
    ChangeAbandonedToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
                                   GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(ChangeAbandonedNotificationEvent event) {
        // The cast throws ClassCastException if the wrapped event is not a ChangeAbandonedEvent.
        ChangeAbandonedEvent abandonedEvent = (ChangeAbandonedEvent) event.getEvent();
        StringBuilder reason = buildSimpleReason("abandoned", abandonedEvent.abandoner.get(), abandonedEvent.reason);
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.discarded, reason.toString());
    }
}
