/*
 * Converts a patch-set-related event into OrcReviewData by passing the event, a status chosen by
 * the subclass, the converted event creation time and a creator string to the shared transformer.
 * Subclasses must supply provideStatus and may override getCreatedBy, which by default reads the
 * uploader email of the event's patch set.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.PatchSetRelatedEvent;
import com.google.common.base.Strings;
import com.google.gerrit.server.events.PatchSetEvent;

import java.util.function.Function;

abstract class AbstractToOrcReviewData<F extends PatchSetRelatedEvent<?>> implements Function<F, OrcReviewData> {

    private final PatchSetRelatedToOrcReviewData dataTransformer;
    protected final GerritToOrcEventTimeConverter toOrcDateConverter;

    protected AbstractToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
                                      GerritToOrcEventTimeConverter toOrcDateConverter) {
        this.dataTransformer = dataTransformer;
        this.toOrcDateConverter = toOrcDateConverter;
    }

    @Override
    public OrcReviewData apply(F input) {
        // The wrapped event is cast to PatchSetEvent, so an F that wraps anything else fails here
        // with ClassCastException.
        return dataTransformer.apply(input, provideStatus(input), toOrcDateConverter.apply(
            ((PatchSetEvent) input.getEvent()).eventCreatedOn), getCreatedBy(input));
    }

    protected abstract OrcReviewData.Status provideStatus(F input);

    protected Object getReasonIfAvailable(String reason) {
        // Null and empty reasons both give an empty string; "spam" gives " with reason: spam".
        return Strings.isNullOrEmpty(reason) ? "" : " with reason: " + reason;
    }

    protected String getCreatedBy(F input) {
        return ((PatchSetEvent) input.getEvent()).patchSet.get().uploader.email;
    }

}
