package com.galroto.gerrit.events;

import com.galroto.gerrit.NotificationEvent;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.reviewdb.client.Project;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link NotificationEvent} for history guard events.
 */
public class HistoryProtectionNotificationEvent extends NotificationEvent {

  /**
   * Keys must match the audit event's what text exactly, including case and spacing.
   */
  private static final Map<String, HistoryGuardEmailData.Action> ACTIONS =
      new HashMap<>(3);

  static {
    // Maps the audit event's "what" value to an email action
    ACTIONS.put("PERMANENTLY_DELETE",
        HistoryGuardEmailData.Action.PERMANENT_DELETE);
    ACTIONS.put("HISTORY PROTECTION: DELETE_BRANCH",
        HistoryGuardEmailData.Action.DELETE_PROTECTION);
    ACTIONS.put("HISTORY PROTECTION: REWRITE_BRANCH",
        HistoryGuardEmailData.Action.REWRITE_PROTECTION);
  }

  private final HistoryGuardEmailData emailData;

  /**
   * Constructor.
   *
   * @param project {@link Project.NameKey} object for the Gerrit project
   * @param event {@link AuditEvent} for the action
   */
  public HistoryProtectionNotificationEvent(Project.NameKey project,
      AuditEvent event) {
    // Audit events with no who are attributed to the user name "unknown".
    super(project.get(), (event.who != null ? event.who.getUserName() : "unknown"));

    HistoryGuardEmailData.Builder builder = new HistoryGuardEmailData.Builder();
    // Reads project and user back from the superclass, so the email shows the same values the
    // event carries.
    builder.projectName(getProject());
    builder.userName(getUser());
    builder.branchName(HistoryProtectionAuditEvent.getBranch(event));
    builder.oldRev(HistoryProtectionAuditEvent.getOldSha1(event));
    builder.newRev(HistoryProtectionAuditEvent.getNewSha1(event));
    // Any what value outside the three mapped keys gives the builder a null action.
    builder.action(getAction(event.what));

    emailData = builder.build();
  }

  /**
   * Get the template data object with information about the event.
   *
   * @return email template data object
   */
  public HistoryGuardEmailData getEmailData() {
    return emailData;
  }

  /**
   * Returns null for an unmapped or null what, because HashMap.get accepts a null key.
   */
  private HistoryGuardEmailData.Action getAction(String what) {
    return ACTIONS.get(what);
  }
}
