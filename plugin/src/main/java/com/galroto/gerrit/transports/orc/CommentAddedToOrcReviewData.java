/*
 * Maps a comment event to an open status. With no votes, the text just names the author. With
 * votes, each vote is rendered as a value plus a label description; where possible the value is
 * formatted from the project's label definitions, and otherwise the raw value is used. The creator
 * is the comment author's email, or "Unknown" when it is missing, instead of the patch set
 * uploader.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.CommentAddedNotificationEvent;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.common.data.LabelTypes;
import com.google.gerrit.common.data.LabelValue;
import com.google.gerrit.server.data.ApprovalAttribute;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentAddedToOrcReviewData extends AbstractToOrcReviewData<CommentAddedNotificationEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(CommentAddedToOrcReviewData.class);
    private final ProjectCache projectCache;

    @Inject
    CommentAddedToOrcReviewData(PatchSetRelatedToOrcReviewData dataTransformer,
                                GerritToOrcEventTimeConverter toOrcDateConverter,
                                ProjectCache projectCache) {
        super(dataTransformer, toOrcDateConverter);
        this.projectCache = projectCache;
    }

    @Override
    protected OrcReviewData.Status provideStatus(CommentAddedNotificationEvent event) {

        final CommentAddedEvent commentEvent = (CommentAddedEvent) event.getEvent();
        final String commentBy = PatchSetRelatedToOrcReviewData.formatUsernameAndEmail(commentEvent.author.get());
        ApprovalAttribute[] approvals = commentEvent.approvals.get();

        // Null and empty arrays both mean a plain comment, giving "Comment added by <author>".
        if (approvals == null || approvals.length == 0) {
            return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
                String.format("Comment added by %s", commentBy));
        }
        final List<String> reasons = new LinkedList<>();
        LabelTypes labelTypes = null;
        // A missing project state leaves labelTypes null, so every vote falls back to its raw
        // value.
        final ProjectState state = projectCache.get(commentEvent.getProjectNameKey());
        if (state != null) {
            labelTypes = state.getLabelTypes();
        }

        for (ApprovalAttribute approval : approvals) {
            if (labelTypes == null) {
                reasons.add(formatLabel(approval.value, approval.description));
            } else {
                // The lookup keys on approval.type; approval.description is used only as the
                // displayed flag name.
                LabelType type = labelTypes.byLabel(approval.type);
                if (type == null) {
                    LOG.info("Type {} for label {} was not found in review id {}",
                        approval.type, approval.description, commentEvent.change.get().id);
                    reasons.add(formatLabel(approval.value, approval.description));
                } else {
                    try {
                        // Short.parseShort accepts a sign, so "+2" and "-1" parse. Non-numeric
                        // text or values outside the short range throw NumberFormatException, and
                        // that vote falls back to its raw value.
                        LabelValue value = type.getValue(Short.parseShort(approval.value));
                        reasons.add(formatLabel(value.format(), approval.description));
                    } catch (NumberFormatException e) {
                        LOG.info("Parsing value {} for label {} in review id {} failed with NumberFormatException",
                            approval.value, approval.description, commentEvent.change.get().id);
                        reasons.add(formatLabel(approval.value, approval.description));
                    }
                }
            }
        }
        // Example without label types: raw votes 2 and 1 with descriptions A and B give "<author>
        // voted for values '2' in flag 'A', '1' in flag 'B'". A single vote gets "value " with no
        // "s".
        StringBuilder rejectedStatus = new StringBuilder(commentBy)
            .append(" voted for value")
            .append(reasons.size() > 1 ? "s " : " ")
            .append(Joiner.on(", ").join(reasons));
        return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open, rejectedStatus.toString());
    }

    @Override
    protected String getCreatedBy(CommentAddedNotificationEvent input) {
        // Null and empty emails both become "Unknown", so the creator is never blank.
        final String email = ((CommentAddedEvent) input.getEvent()).author.get().email;
        return !Strings.isNullOrEmpty(email) ? email : "Unknown";
    }

    private String formatLabel(String value, String name) {
        return String.format("'%s' in flag '%s'", value, name);
    }
}
