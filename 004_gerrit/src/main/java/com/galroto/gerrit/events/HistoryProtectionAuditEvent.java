/*
 * Defines an audit event type for history-protection actions, namely branch deletion and branch
 * rewrite. Static helpers let code that holds any AuditEvent check whether it is of this type.
 * They also read its project, branch, and old and new SHA-1 from the parameter multimap under
 * fixed keys.
 */
package com.galroto.gerrit.events;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.server.CurrentUser;

public class HistoryProtectionAuditEvent extends AuditEvent {
    /**
     * Both action names are built on this prefix; for example, BRANCH_DELETION is "HISTORY
     * PROTECTION: DELETE_BRANCH".
     */
    public static final String WHAT_PREFIX = "HISTORY PROTECTION: ";
    public static final String BRANCH_DELETION = WHAT_PREFIX + "DELETE_BRANCH";
    public static final String REWRITE_BRANCH = WHAT_PREFIX + "REWRITE_BRANCH";

    public static final String PARAM_PROJECT_KEY = "project";
    public static final String PARAM_BRANCH_KEY = "branch";
    public static final String PARAM_OLD_SHA1 = "oldSHA1";
    public static final String PARAM_NEW_SHA1 = "newSHA1";

    /**
     * Compares class names instead of using instanceof, so a subclass does not match, while a
     * class of the same name from another class loader does.
     */
    public static boolean isInstanceOf(AuditEvent event) {
        return HistoryProtectionAuditEvent.class.getName()
                .equals(event.getClass().getName());
    }

    /**
     * Returns the first value under the key, or "" when the key has none; any further values are
     * ignored. The three getters below work the same way.
     */
    public static String getBranch(AuditEvent event) {
        return Iterables.getFirst(event.params.get(PARAM_BRANCH_KEY), "");
    }

    public static String getProject(AuditEvent event) {
        return Iterables.getFirst(event.params.get(PARAM_PROJECT_KEY), "");
    }

    public static String getOldSha1(AuditEvent event) {
        return Iterables.getFirst(event.params.get(PARAM_OLD_SHA1), "");
    }

    public static String getNewSha1(AuditEvent event) {
        return Iterables.getFirst(event.params.get(PARAM_NEW_SHA1), "");
    }

    public HistoryProtectionAuditEvent(
            String sessionId, CurrentUser who, String what, long when,
            ListMultimap<String, ?> params, Object result) {
        super(sessionId, who, what, when, params, result);
    }
}
