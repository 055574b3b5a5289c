/*
 * Every member is static, so no state is shared between calls. toChange builds a model Change from
 * a ChangeInfo, using the current revision, and getChange starts from that result and can point it
 * at another patch set. Both fill the SHAs, parents and description through setRevision, and
 * toChange reads the Pull-Request-For footer through getFooters. getChangeMessage writes that
 * footer into a merge commit's message, and setRevision reads the merge parents back in the order
 * createMergeCommit writes them. createMergeCommit and getConflictedFiles both merge in memory
 * with JGit's RESOLVE strategy.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.ChangeAccess;
import com.galroto.gerrit.repository.browser.model.Edit;
import com.galroto.gerrit.repository.browser.model.FetchCommands;
import com.galroto.gerrit.repository.browser.model.MergeCommit;
import com.galroto.gerrit.repository.browser.model.PatchSet;
import com.galroto.gerrit.repository.browser.model.Person;
import com.galroto.gerrit.repository.browser.model.Shas;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewer;
import com.galroto.gerrit.repository.browser.model.Vote;
import com.galroto.gerrit.repository.browser.model.VoteSummary;
import com.google.gerrit.extensions.client.ChangeStatus;
import com.google.gerrit.extensions.common.AccountInfo;
import com.google.gerrit.extensions.common.ApprovalInfo;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.common.CommitInfo;
import com.google.gerrit.extensions.common.FetchInfo;
import com.google.gerrit.extensions.common.LabelInfo;
import com.google.gerrit.extensions.common.RevisionInfo;
import com.google.gerrit.extensions.common.SuggestedReviewerInfo;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.edit.ChangeEdit;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gwtorm.server.OrmException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeFormatter;
import org.eclipse.jgit.merge.MergeResult;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Conversions between Gerrit's REST objects and the repository browser's model, and the Git work
 * of pull requests (merge commits, conflicts).
 */
public class ChangeUtilities {
    /**
     * Footer naming the source branch of a pull request.
     */
    public static final String PULL_REQUEST_FOOTER = "Pull-Request-For";

    private static final Pattern MENTION = Pattern.compile("(?:^|[^\\w@.])@([\\w.-]+\\w)");

    private ChangeUtilities() {
    }

    /**
     * A null timestamp gives null. Otherwise the instant is printed by Utilities.fmt in UTC, and
     * the Z is appended here as the UTC designator.
     */
    public static String getUtcDateString(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        return Utilities.fmt.print(new DateTime(timestamp.getTime(), DateTimeZone.UTC)) + "Z";
    }

    /**
     * The change with its patch sets when asked for. A requested patch set the change does not
     * have leaves getPatchSet() null; otherwise the SHAs and parents are those of the patch set
     * shown (the current one by default).
     */
    public static Change getChange(ChangeInfo info, boolean withPatchSets, String patchSet, String mode) {
        // toChange has already set the patch set, SHAs and parents from the current revision.
        Change change = toChange(info);
        // With no revisions there is nothing to list or to select, so patchSets stays unset rather
        // than empty.
        if (info.revisions == null) {
            return change;
        }
        // Cleared before the loop so that only a matching number below sets it again. Until then
        // the SHAs and parents from toChange stay in place.
        if (patchSet != null) {
            change.setPatchSet(null);
        }
        List<PatchSet> patchSets = new ArrayList<>();
        for (Map.Entry<String, RevisionInfo> e : info.revisions.entrySet()) {
            RevisionInfo rev = e.getValue();
            PatchSet ps = new PatchSet();
            ps.setNumber(rev._number);
            ps.setRevision(e.getKey());
            ps.setDraft(Boolean.TRUE.equals(rev.draft));
            ps.setCurrent(e.getKey().equals(info.currentRevision));
            ps.setCreated(getUtcDateString(rev.created));
            ps.setUploader(toPerson(rev.uploader));
            patchSets.add(ps);
            // The requested patch set is compared as text with the decimal number: "2" selects
            // patch set 2, but "02" selects nothing. A match overwrites the current revision's
            // SHAs, description and parents.
            if (patchSet != null && patchSet.equals(Integer.toString(rev._number))) {
                change.setPatchSet(rev._number);
                setRevision(change, e.getKey(), rev);
            }
        }
        if (withPatchSets) {
            // The revisions map gives no order, so the list is sorted by ascending number. It is
            // built even when not requested, but it is only attached here.
            patchSets.sort(Comparator.comparingInt(PatchSet::getNumber));
            change.setPatchSets(patchSets);
        }
        return change;
    }

    /**
     * The change as a list shows it: its current patch set, SHAs, parents, for a pull request
     * (a current commit with a Pull-Request-For footer) its source branch, and the votes of the
     * labels when the query returned them.
     */
    public static Change toChange(ChangeInfo info) {
        Change change = new Change(info.id);
        change.setNumber(info._number);
        change.setProject(info.project);
        change.setTargetBranch(info.branch);
        change.setSubject(info.subject);
        change.setTopic(info.topic);
        // A null status gives a null status string and, through the next line, a change that is
        // not open.
        change.setStatus(info.status == null ? null : info.status.name());
        // Only NEW and DRAFT count as open; every other status counts as closed.
        change.setOpen(info.status == ChangeStatus.NEW || info.status == ChangeStatus.DRAFT);
        change.setSubmittable(Boolean.TRUE.equals(info.submittable));
        change.setOwner(toPerson(info.owner));
        change.setUpdated(getUtcDateString(info.updated));
        change.setInsertions(info.insertions);
        change.setDeletions(info.deletions);
        // Created before any revision is read so that setRevision can always write into getShas().
        change.setShas(new Shas());
        // current is null when the query returned no revisions or did not include the current one.
        // The patch set, SHAs and pull request fields then stay unset.
        RevisionInfo current = info.revisions == null ? null : info.revisions.get(info.currentRevision);
        if (current != null) {
            change.setCurrentPatchSet(current._number);
            change.setPatchSet(current._number);
            setRevision(change, info.currentRevision, current);
            if (current.commit != null && current.commit.message != null) {
                // For example, a message ending "Change-Id: I1\nPull-Request-For: feature" gives
                // source branch "feature". Without the footer the source is null and pullRequest
                // is false.
                String source = getFooters(current.commit.message).get(PULL_REQUEST_FOOTER);
                change.setSourceBranch(source);
                change.setPullRequest(source != null);
            }
        }
        if (info.labels != null) {
            setVotes(change, info.labels);
        }
        return change;
    }

    /**
     * The votes given on each label and their totals per label, summed as the votes view sums
     * them; a reviewer without a vote on a label is no vote.
     */
    private static void setVotes(Change change, Map<String, LabelInfo> labels) {
        List<Vote> votes = new ArrayList<>();
        List<VoteSummary> totals = new ArrayList<>();
        for (Map.Entry<String, LabelInfo> label : labels.entrySet()) {
            // A label without its list of individual approvals is skipped entirely, with neither
            // votes nor a total.
            if (label.getValue().all == null) {
                continue;
            }
            VoteSummary total = new VoteSummary();
            total.setCategory(label.getKey());
            // The vote count before this label is remembered so that a total is added below only
            // when this label produced at least one vote.
            int voted = votes.size();
            for (ApprovalInfo approval : label.getValue().all) {
                // A null or zero value is treated as no vote. For example, Code-Review approvals
                // of +2, 0 and -1 add two votes, and each non-zero value is added to the summary's
                // value, which raises it by 1.
                if (approval.value == null || approval.value == 0) {
                    continue;
                }
                Vote vote = new Vote();
                Person voter = toPerson(approval);
                voter.setDate(getUtcDateString(approval.date));
                vote.setVoter(voter);
                vote.setCategory(label.getKey());
                vote.setValue(approval.value.shortValue());
                votes.add(vote);
                total.setValue(total.getValue() + approval.value);
            }
            if (votes.size() > voted) {
                totals.add(total);
            }
        }
        change.setVotes(votes);
        change.setVoteTotals(totals);
    }

    private static void setRevision(Change change, String sha, RevisionInfo rev) {
        // The SHA is recorded even when the revision carries no commit details. Description and
        // parents are only set when those details are present.
        change.getShas().setChangeSet(sha);
        CommitInfo commit = rev.commit;
        if (commit == null) {
            return;
        }
        change.setDescription(commit.message);
        // Parent SHAs are kept in commit order.
        List<String> parents = new ArrayList<>();
        if (commit.parents != null) {
            for (CommitInfo parent : commit.parents) {
                parents.add(parent.commit);
            }
        }
        change.setParents(parents);
        // A pull request's merge commit has the target tip first and the source head second.
        change.getShas().setChangeSetTargetBranch(parents.isEmpty() ? null : parents.get(0));
        // An ordinary single-parent commit has no source SHA, and a root commit has neither a
        // source nor a target SHA.
        change.getShas().setChangeSetSourceBranch(parents.size() > 1 ? parents.get(1) : null);
    }

    /**
     * A null map gives an empty list. Each download scheme becomes one entry, named by its key and
     * taken in the map's order.
     */
    public static List<FetchCommands> toFetchCommands(Map<String, FetchInfo> fetch) {
        List<FetchCommands> result = new ArrayList<>();
        if (fetch != null) {
            for (Map.Entry<String, FetchInfo> e : fetch.entrySet()) {
                FetchCommands commands = new FetchCommands();
                commands.setName(e.getKey());
                commands.setUrl(e.getValue().url);
                commands.setRef(e.getValue().ref);
                commands.setCommands(e.getValue().commands);
                result.add(commands);
            }
        }
        return result;
    }

    public static ChangeAccess toChangeAccess(ReviewDb db, ChangeControl control) throws OrmException {
        ChangeAccess access = new ChangeAccess();
        com.google.gerrit.reviewdb.client.Change change = control.getChange();
        access.setCanSubmit(control.canSubmit());
        access.setCanSubmitAs(control.canSubmitAs());
        access.setCanRebase(control.canRebase(db));
        access.setCanAbandon(control.canAbandon(db));
        access.setCanRestore(control.canRestore(db));
        access.setCanAddPatchSet(control.canAddPatchSet(db));
        access.setCanEditTopicName(control.canEditTopicName());
        access.setCanEditHashTags(control.canEditHashtags());
        // Asks whether the change could be deleted as a draft, whatever its real status. The next
        // line asks with the actual status.
        access.setCanDeleteDraft(control.canDelete(db, com.google.gerrit.reviewdb.client.Change.Status.DRAFT));
        access.setCanDelete(control.canDelete(db, change.getStatus()));
        return access;
    }

    /**
     * The message of a new pull request's merge commit: its description with the Change-Id and
     * Pull-Request-For footers.
     */
    public static String getChangeMessage(Change change, ObjectId changeId) {
        // Falls back to the subject when there is no description. Trimming leaves exactly one
        // blank line before the footers, so they form the last paragraph that getFooters reads
        // back. changeId.name() is the hex SHA, prefixed with I.
        String description = change.getDescription() == null ? change.getSubject() : change.getDescription();
        return description.trim() + "\n\nChange-Id: I" + changeId.name() + "\n" + PULL_REQUEST_FOOTER + ": "
                + change.getSourceBranch() + "\n";
    }

    /**
     * Merges sourceHead into mergeTip with the given base. With fastForward, a mergeTip that
     * sourceHead already contains gives sourceHead itself. A conflict gives a MergeCommit with no
     * commit and the conflicting paths in its failure message.
     */
    public static MergeCommit createMergeCommit(Repository repository, ObjectInserter inserter, RevCommit mergeTip,
            RevCommit sourceHead, RevCommit commonAncestor, PersonIdent author, PersonIdent committer,
            String message, RevWalk revWalk, boolean fastForward, boolean flush) throws IOException {
        // isMergedInto is true when mergeTip is an ancestor of sourceHead. The source head can
        // then serve as the result, and no commit is written.
        if (fastForward && revWalk.isMergedInto(mergeTip, sourceHead)) {
            return new MergeCommit(sourceHead, null);
        }
        // An in-core merger, which merges in memory without a working tree.
        ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repository, true);
        // The base is given by the caller rather than computed from the two commits.
        merger.setBase(commonAncestor);
        if (!merger.merge(mergeTip, sourceHead)) {
            // For example, two conflicting files give "Merge conflict in a.txt, b.txt".
            return new MergeCommit(null, "Merge conflict in " + String.join(", ", merger.getUnmergedPaths()));
        }
        CommitBuilder commit = new CommitBuilder();
        commit.setTreeId(merger.getResultTreeId());
        // The target tip comes first and the source head second; setRevision relies on this order
        // to fill the target and source SHAs.
        commit.setParentIds(mergeTip, sourceHead);
        // A null author falls back to the committer.
        commit.setAuthor(author != null ? author : committer);
        commit.setCommitter(committer);
        commit.setMessage(message);
        ObjectId id = inserter.insert(commit);
        // When flush is false, the caller can batch several inserts and flush once. The
        // parseCommit below can then see the new commit only if revWalk reads through this
        // inserter's reader.
        if (flush) {
            inserter.flush();
        }
        return new MergeCommit(revWalk.parseCommit(id), null);
    }

    public static Map<String, String> getConflictedFiles(Repository repository, Change change, String commonAncestor)
            throws IOException {
        // The change's source branch is passed as the merged-in side, and its target branch as the
        // side merged into.
        return getConflictedFiles(repository, change.getSourceBranch(), change.getTargetBranch(), commonAncestor);
    }

    /**
     * Path to content with conflict markers for every path a merge of srcRef into dstRef on top of
     * commonAncestor (without one, their merge base) cannot resolve; empty when it merges cleanly.
     */
    public static Map<String, String> getConflictedFiles(Repository repository, String srcRef, String dstRef,
            String commonAncestor) throws IOException {
        // A TreeMap, so the result is ordered by path.
        Map<String, String> result = new TreeMap<>();
        try (RevWalk rw = new RevWalk(repository)) {
            RevCommit source = rw.parseCommit(repository.resolve(srcRef));
            RevCommit target = rw.parseCommit(repository.resolve(dstRef));
            ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repository, true);
            merger.setBase(commonAncestor == null ? null : repository.resolve(commonAncestor));
            // The target is merged first as "ours" and the source second as "theirs", matching the
            // parent order of createMergeCommit.
            if (merger.merge(target, source)) {
                return result;
            }
            for (Map.Entry<String, MergeResult<? extends org.eclipse.jgit.diff.Sequence>> e
                    : merger.getMergeResults().entrySet()) {
                if (!e.getValue().containsConflicts()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Text merges in ResolveMerger are done over RawText, which is what makes this
                // unchecked cast hold.
                @SuppressWarnings("unchecked")
                MergeResult<org.eclipse.jgit.diff.RawText> merge =
                        (MergeResult<org.eclipse.jgit.diff.RawText>) (MergeResult<?>) e.getValue();
                // The sequences are named base, ours, theirs. With dstRef "master", the markers
                // therefore read "<<<<<<< master" before the target's lines and ">>>>>>> "
                // followed by the source ref after the source's lines.
                new MergeFormatter().formatMerge(out, merge, "BASE", dstRef, srcRef, "UTF-8");
                result.put(e.getKey(), out.toString("UTF-8"));
            }
            // Unmerged paths without a text merge result get empty content. putIfAbsent keeps any
            // formatted text already stored.
            for (String path : merger.getUnmergedPaths()) {
                result.putIfAbsent(path, "");
            }
        }
        return result;
    }

    /**
     * The footers of a commit message by key; a key given twice keeps its last value.
     */
    public static Map<String, String> getFooters(String message) {
        Map<String, String> footers = new LinkedHashMap<>();
        if (message == null) {
            return footers;
        }
        // A line holding only whitespace also separates paragraphs, and only the last paragraph is
        // scanned. A message of one paragraph therefore has its subject line scanned too.
        String[] paragraphs = message.trim().split("\n\\s*\n");
        for (String line : paragraphs[paragraphs.length - 1].split("\n")) {
            int colon = line.indexOf(':');
            // The key is the text before the first colon and must be non-empty letters, digits or
            // hyphens, so "Fixes bug: x" is skipped. For example, "Change-Id: I1" gives key
            // "Change-Id" and value "I1", with the value trimmed.
            if (colon > 0 && line.substring(0, colon).matches("[A-Za-z0-9-]+")) {
                footers.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }
        return footers;
    }

    public static SuggestedReviewer toSuggestedReviewer(SuggestedReviewerInfo info) {
        SuggestedReviewer reviewer = new SuggestedReviewer();
        // A group suggestion may have no account, and toPerson then returns null. Group fields are
        // set only when a group is present.
        reviewer.setAccount(toPerson(info.account));
        if (info.group != null) {
            reviewer.setGroup(info.group.name);
            reviewer.setGroupId(info.group.id);
        }
        reviewer.setCount(info.count);
        return reviewer;
    }

    public static Person toPerson(AccountInfo info) {
        if (info == null) {
            return null;
        }
        Person person = new Person();
        // A null account id gives a null id; otherwise the number is kept as text.
        person.setId(info._accountId == null ? null : info._accountId.toString());
        person.setName(info.name);
        person.setUsername(info.username);
        person.setEmail(info.email);
        return person;
    }

    public static Edit toEdit(ChangeEdit changeEdit) {
        Edit edit = new Edit();
        IdentifiedUser user = changeEdit.getUser();
        Person person = new Person();
        // The user details come from the editing user's account, using the preferred email
        // address.
        person.setId(user.getAccountId().toString());
        person.setName(user.getName());
        person.setUsername(user.getUserName());
        person.setEmail(user.getAccount().getPreferredEmail());
        edit.setUser(person);
        RevCommit commit = changeEdit.getEditCommit();
        edit.setEditCommit(commit.name());
        edit.setSubject(commit.getShortMessage());
        edit.setDescription(commit.getFullMessage());
        com.google.gerrit.reviewdb.client.PatchSet base = changeEdit.getBasePatchSet();
        PatchSet basePatchSet = new PatchSet();
        // Only the number, revision SHA and draft flag of the base patch set are copied.
        basePatchSet.setNumber(base.getPatchSetId());
        basePatchSet.setRevision(base.getRevision().get());
        basePatchSet.setDraft(base.isDraft());
        edit.setBasePatchSet(basePatchSet);
        edit.setRef(changeEdit.getRefName());
        return edit;
    }

    /**
     * The names mentioned as "@name" in a message, each once, in order.
     */
    public static List<String> getMentions(String message) {
        // A null message gives an empty list. For example, "@alpha ask @beta and @alpha" gives
        // [alpha, beta].
        List<String> mentions = new ArrayList<>();
        if (message != null) {
            Matcher m = MENTION.matcher(message);
            while (m.find()) {
                if (!mentions.contains(m.group(1))) {
                    mentions.add(m.group(1));
                }
            }
        }
        return mentions;
    }
}
