/*
 * Maps a restore event to an open status, built with the word "restored", the restorer and the
 * restore reason. Everything else is inherited.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeRestoredNotificationEvent;
import com.google.gerrit.server.events.ChangeRestoredEvent;
import com.google.inject.Inject;

public class ChangeRestoredToOrcReviewData extends SimpleReasonBuilderToOrcReviewData<ChangeRestoredNotificationEvent> {

    @Inject
    ChangeRestoredToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
                                  GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    @Override
    protected OrcReviewData.Status provideStatus(ChangeRestoredNotificationEvent event) {
        // The cast throws ClassCastException if the wrapped event is not a ChangeRestoredEvent.
        ChangeRestoredEvent restoredEvent = (ChangeRestoredEvent) event.getEvent();
        StringBuilder reason = buildSimpleReason("restored", restoredEvent.restorer.get(), restoredEvent.reason);
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open, reason.toString());
    }
}
