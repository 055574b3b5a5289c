/*
 * Defines the audit event recorded for history-protection actions, plus static helpers that read
 * its parameters back from any AuditEvent. The action labels share a common prefix. Each getter
 * takes the first value stored under a fixed parameter key and falls back to an empty string when
 * that key holds no values.
 */
package com.galroto.gerrit.events;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.server.CurrentUser;

public class HistoryProtectionAuditEvent extends AuditEvent {

    /**
     * Both action labels below start with this prefix, so a consumer can recognise any
     * history-protection entry by a prefix match on the what text.
     */
    public static final String WHAT_PREFIX = "HISTORY PROTECTION: ";
    public static final String BRANCH_DELETION = WHAT_PREFIX + "DELETE_BRANCH";
    public static final String REWRITE_BRANCH = WHAT_PREFIX + "REWRITE_BRANCH";
    public static final String PARAM_PROJECT_KEY = "project";
    public static final String PARAM_BRANCH_KEY = "branch";
    public static final String PARAM_OLD_SHA1 = "oldSHA1";
    public static final String PARAM_NEW_SHA1 = "newSHA1";

    /**
     * Compares fully qualified class names instead of using instanceof, so an instance of this
     * class loaded by another class loader still matches. Subclasses do not match.
     */
    public static boolean isInstanceOf(final AuditEvent event) {
        return HistoryProtectionAuditEvent.class.getName().equals(event.getClass().getName());
    }
    
    /**
     * Works on any AuditEvent, not only this class. The cast assumes the stored value is a String.
     */
    public static String getBranch(final AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_BRANCH_KEY), "");
    }
    
    public static String getProject(final AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_PROJECT_KEY), "");
    }
    
    public static String getOldSha1(final AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_OLD_SHA1), "");
    }
    
    public static String getNewSha1(final AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_NEW_SHA1), "");
    }

    public HistoryProtectionAuditEvent(String sessionId, CurrentUser who, String what, long when,
            ListMultimap<String, ?> params, Object result) {
        super(sessionId, who, what, when, params, result);
    }
}
