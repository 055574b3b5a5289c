/*
 * Turns the audit events that HistoryProtectionAuditEvent recognises into history protection
 * notification events and hands them to the notification dispatcher. All other audit actions are
 * ignored.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.galroto.gerrit.events.HistoryProtectionNotificationEvent;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NotificationAuditListener implements AuditListener {
    private final NotificationDispatcher dispatcher;

    @Inject
    NotificationAuditListener(final NotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

	@Override
	public void onAuditableAction(AuditEvent action) {
		if (HistoryProtectionAuditEvent.isInstanceOf(action)) {
            String projectName = HistoryProtectionAuditEvent.getProject(action);
            // The project name read from the audit action becomes the project key that the
            // notification event carries along with the original action.
            Project.NameKey project = new Project.NameKey(projectName);
            HistoryProtectionNotificationEvent event = new HistoryProtectionNotificationEvent(
                    project, action);
            dispatcher.dispatch(event);
		}
	}

}
