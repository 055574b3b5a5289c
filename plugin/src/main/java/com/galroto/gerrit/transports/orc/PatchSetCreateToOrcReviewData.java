/*
 * Builds ORC review data for a patch-set-created notification by supplying an open status that
 * names the new patch set. The rest of the mapping is inherited from the base class, which
 * receives the shared transformer and the time converter.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.PatchSetCreatedNotificationEvent;
import com.google.gerrit.server.events.PatchSetCreatedEvent;
import com.google.inject.Inject;

public class PatchSetCreateToOrcReviewData
        extends AbstractToOrcReviewData<PatchSetCreatedNotificationEvent> {
    
    @Inject
    PatchSetCreateToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
            GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }
    
    @Override
    protected OrcReviewData.Status provideStatus(PatchSetCreatedNotificationEvent event) {
        // The wrapped event is cast to PatchSetCreatedEvent to read its number; for example, patch
        // set 3 gives "Patch set 3 created".
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
                String.format("Patch set %s created",
                        ((PatchSetCreatedEvent) event.getEvent()).patchSet.get().number));
    }
}
