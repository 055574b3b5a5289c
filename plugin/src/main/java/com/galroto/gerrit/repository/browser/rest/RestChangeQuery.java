package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Change;
import com.google.common.base.Strings;
import com.google.gerrit.extensions.client.ListChangesOption;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.restapi.Url;
import com.google.gerrit.extensions.restapi.TopLevelResource;
import com.google.gerrit.server.query.change.QueryChanges;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Change queries through Gerrit's own query view, as the user of the surrounding request scope.
 */
public class RestChangeQuery {
    private static final String PULL_REQUEST = "message:\"" + ChangeUtilities.PULL_REQUEST_FOOTER;

    private final Provider<QueryChanges> queryChanges;

    @Inject
    RestChangeQuery(Provider<QueryChanges> queryChanges) {
        this.queryChanges = queryChanges;
    }

    /**
     * The Gerrit query for the filters given; without a status or a query only open changes,
     * with status "all" changes of any status.
     */
    public static String getChangesQuery(String changeId, String query, String gerritProject,
            String teamForgeProject, String status, String sourceBranch, String targetBranch,
            String pullRequestsOnly) {
        List<String> terms = new ArrayList<>();
        if (!Strings.isNullOrEmpty(changeId)) {
            terms.add(changeQuery(changeId));
        }
        if (!Strings.isNullOrEmpty(query)) {
            terms.add("(" + query + ")");
        }
        if (!Strings.isNullOrEmpty(gerritProject)) {
            terms.add("project:\"" + gerritProject + "\"");
        }
        if (!Strings.isNullOrEmpty(teamForgeProject)) {
            terms.add("visibleto:\"TF-Projects/" + teamForgeProject + "\"");
        }
        if ("all".equals(status)) {
            // Any status: no term.
        } else if (!Strings.isNullOrEmpty(status)) {
            terms.add("status:" + status);
        } else if (Strings.isNullOrEmpty(query)) {
            terms.add("status:open");
        }
        if (!Strings.isNullOrEmpty(sourceBranch) || "1".equals(pullRequestsOnly)) {
            terms.add(PULL_REQUEST + "\"");
        }
        if (!Strings.isNullOrEmpty(sourceBranch)) {
            // The footer may name the branch in full or short; both hold its short name.
            terms.add("message:\"" + org.eclipse.jgit.lib.Repository.shortenRefName(sourceBranch) + "\"");
        }
        if (!Strings.isNullOrEmpty(targetBranch)) {
            terms.add("branch:\"" + targetBranch + "\"");
        }
        return String.join(" ", terms);
    }

    // A project~branch~Change-Id triplet becomes its three operators.
    private static String changeQuery(String changeId) {
        String[] parts = changeId.split("~");
        if (parts.length == 3) {
            return "project:\"" + Url.decode(parts[0]) + "\" branch:\"" + Url.decode(parts[1])
                    + "\" change:" + Url.decode(parts[2]);
        }
        return "change:" + changeId;
    }

    public List<ChangeInfo> queryChangeById(String changeId) throws Exception {
        return query(changeQuery(changeId), true, true, true, true, true, null, null);
    }

    /**
     * Relation 0: open changes conflicting with the change, 1: its cherry-picks (same Change-Id in
     * other changes), 2: other changes of its topic.
     */
    public List<ChangeInfo> queryRelated(Change change, int relation) throws Exception {
        String q;
        if (relation == 0) {
            q = "status:open conflicts:" + change.getNumber();
        } else if (relation == 1) {
            String[] parts = change.getChangeId().split("~");
            q = "change:" + Url.decode(parts[parts.length - 1]) + " -change:" + change.getNumber();
        } else {
            if (Strings.isNullOrEmpty(change.getTopic())) {
                return new ArrayList<>();
            }
            q = "topic:\"" + change.getTopic() + "\"";
        }
        return query(q, false, false, false, false, false, null, null);
    }

    /**
     * The current revision and its commit are always loaded: the change model reads its patch
     * set, SHAs and pull-request footer from them.
     */
    @SuppressWarnings("unchecked")
    public List<ChangeInfo> query(String q, boolean includeMessages, boolean includeLabels,
            boolean includeRevisions, boolean includeDetailedAccounts, boolean includeSubmittable,
            String start, String limit) throws Exception {
        QueryChanges view = queryChanges.get();
        view.addQuery(q);
        view.addOption(ListChangesOption.CURRENT_REVISION);
        view.addOption(ListChangesOption.CURRENT_COMMIT);
        if (includeMessages) {
            view.addOption(ListChangesOption.MESSAGES);
        }
        if (includeLabels) {
            view.addOption(ListChangesOption.DETAILED_LABELS);
        }
        if (includeRevisions) {
            view.addOption(ListChangesOption.ALL_REVISIONS);
            view.addOption(ListChangesOption.ALL_COMMITS);
        }
        if (includeDetailedAccounts) {
            view.addOption(ListChangesOption.DETAILED_ACCOUNTS);
        }
        if (includeSubmittable) {
            view.addOption(ListChangesOption.SUBMITTABLE);
        }
        if (!Strings.isNullOrEmpty(start)) {
            view.setStart(Integer.parseInt(start));
        }
        if (!Strings.isNullOrEmpty(limit)) {
            view.setLimit(Integer.parseInt(limit));
        }
        return (List<ChangeInfo>) view.apply(TopLevelResource.INSTANCE);
    }
}
