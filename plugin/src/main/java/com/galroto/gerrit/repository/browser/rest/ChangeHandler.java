/*
 * Adapts Gerrit's server-side change actions to this plugin's own REST model for changes, patch
 * sets, edits, reviewers, votes, line comments, files and diffs. Nearly every public method runs
 * its Gerrit work inside manager.callInScope(user, ...), so each action executes as the requesting
 * user. Inside that scope it resolves a ChangeResource from the change id, builds a Gerrit input
 * object, and applies the injected Gerrit action. Most mutating methods then re-read the change
 * through getChangeForUser to return a fresh model. Gerrit failures that clients should understand
 * are turned into AppException with an HTTP status and a short error code; other exceptions pass
 * through unchanged.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.converters.ToUniqueChangeIdConverter;
import com.galroto.gerrit.repository.browser.DiffUtilities;
import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.ProjectUtilities;
import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.ChangeAccess;
import com.galroto.gerrit.repository.browser.model.Changes;
import com.galroto.gerrit.repository.browser.model.CherryPickChange;
import com.galroto.gerrit.repository.browser.model.CommentRange;
import com.galroto.gerrit.repository.browser.model.DiffLine;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.Edit;
import com.galroto.gerrit.repository.browser.model.EditUpdateInput;
import com.galroto.gerrit.repository.browser.model.FetchCommands;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileLines;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.LineComment;
import com.galroto.gerrit.repository.browser.model.LineCommentPostEntity;
import com.galroto.gerrit.repository.browser.model.LineCommentPutEntity;
import com.galroto.gerrit.repository.browser.model.LineComments;
import com.galroto.gerrit.repository.browser.model.LineCommentsPostEntity;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Links;
import com.galroto.gerrit.repository.browser.model.MergeChange;
import com.galroto.gerrit.repository.browser.model.MergeCommit;
import com.galroto.gerrit.repository.browser.model.Message;
import com.galroto.gerrit.repository.browser.model.PatchSet;
import com.galroto.gerrit.repository.browser.model.Person;
import com.galroto.gerrit.repository.browser.model.Reviewer;
import com.galroto.gerrit.repository.browser.model.Stats;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewer;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewers;
import com.galroto.gerrit.repository.browser.model.TeamForgeProject;
import com.galroto.gerrit.repository.browser.model.Topic;
import com.galroto.gerrit.repository.browser.model.Vote;
import com.galroto.gerrit.repository.browser.model.VotePostEntity;
import com.galroto.gerrit.repository.browser.model.VoteSummary;
import com.galroto.gerrit.repository.browser.model.Votes;
import com.galroto.gerrit.repository.browser.model.VotesPostEntity;
import com.google.common.base.Strings;
import com.google.gerrit.common.FooterConstants;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.common.errors.NotSignedInException;
import com.google.gerrit.extensions.api.changes.AbandonInput;
import com.google.gerrit.extensions.api.changes.AddReviewerInput;
import com.google.gerrit.extensions.api.changes.AddReviewerResult;
import com.google.gerrit.extensions.api.changes.CherryPickInput;
import com.google.gerrit.extensions.api.changes.DraftInput;
import com.google.gerrit.extensions.api.changes.RebaseInput;
import com.google.gerrit.extensions.api.changes.RestoreInput;
import com.google.gerrit.extensions.api.changes.RevertInput;
import com.google.gerrit.extensions.api.changes.ReviewInput;
import com.google.gerrit.extensions.api.changes.SubmitInput;
import com.google.gerrit.extensions.api.changes.SubmittedTogetherInfo;
import com.google.gerrit.extensions.api.changes.SubmittedTogetherOption;
import com.google.gerrit.extensions.client.ChangeStatus;
import com.google.gerrit.extensions.client.DiffPreferencesInfo;
import com.google.gerrit.extensions.client.Side;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.common.ChangeInput;
import com.google.gerrit.extensions.common.CommentInfo;
import com.google.gerrit.extensions.common.DiffInfo;
import com.google.gerrit.extensions.common.EditInfo;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.IdString;
import com.google.gerrit.extensions.restapi.RawInput;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestApiException;
import com.google.gerrit.extensions.restapi.TopLevelResource;
import com.google.gerrit.extensions.restapi.Url;
import com.google.gerrit.extensions.webui.UiAction;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Branch;
import com.google.gerrit.reviewdb.client.Comment;
import com.google.gerrit.reviewdb.client.Patch;
import com.google.gerrit.reviewdb.client.PatchSetApproval;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RevId;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.ApprovalsUtil;
import com.google.gerrit.server.ChangeUtil;
import com.google.gerrit.server.CommentsUtil;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.Sequences;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.change.Abandon;
import com.google.gerrit.server.change.ChangeInserter;
import com.google.gerrit.server.change.ChangeResource;
import com.google.gerrit.server.change.ChangesCollection;
import com.google.gerrit.server.change.CherryPick;
import com.google.gerrit.server.change.CreateChange;
import com.google.gerrit.server.change.CreateDraftComment;
import com.google.gerrit.server.change.DeleteChange;
import com.google.gerrit.server.change.DeleteChangeEdit;
import com.google.gerrit.server.change.DeleteDraftComment;
import com.google.gerrit.server.change.DeleteDraftPatchSet;
import com.google.gerrit.server.change.DeleteReviewer;
import com.google.gerrit.server.change.DraftCommentResource;
import com.google.gerrit.server.change.FileResource;
import com.google.gerrit.server.change.GetDiff;
import com.google.gerrit.server.change.GetRelated;
import com.google.gerrit.server.change.PatchSetInserter;
import com.google.gerrit.server.change.PostReview;
import com.google.gerrit.server.change.PostReviewers;
import com.google.gerrit.server.change.PublishChangeEdit;
import com.google.gerrit.server.change.PublishDraftPatchSet;
import com.google.gerrit.server.change.PutDraftComment;
import com.google.gerrit.server.change.PutTopic;
import com.google.gerrit.server.change.Rebase;
import com.google.gerrit.server.change.RebaseChangeEdit;
import com.google.gerrit.server.change.Restore;
import com.google.gerrit.server.change.Revert;
import com.google.gerrit.server.change.ReviewerResource;
import com.google.gerrit.server.change.Reviewers;
import com.google.gerrit.server.change.RevisionResource;
import com.google.gerrit.server.change.Revisions;
import com.google.gerrit.server.change.Submit;
import com.google.gerrit.server.change.SubmittedTogether;
import com.google.gerrit.server.change.SuggestChangeReviewers;
import com.google.gerrit.server.config.AnonymousCowardNameProvider;
import com.google.gerrit.server.edit.ChangeEdit;
import com.google.gerrit.server.edit.ChangeEditJson;
import com.google.gerrit.server.edit.ChangeEditModifier;
import com.google.gerrit.server.edit.ChangeEditUtil;
import com.google.gerrit.server.edit.UnchangedCommitMessageException;
import com.google.gerrit.server.git.IntegrationException;
import com.google.gerrit.server.git.validators.CommitValidators;
import com.google.gerrit.server.notedb.ChangeNotes;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.patch.PatchListCache;
import com.google.gerrit.server.patch.PatchListEntry;
import com.google.gerrit.server.patch.PatchListKey;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gerrit.server.project.InvalidChangeOperationException;
import com.google.gerrit.server.project.RefControl;
import com.google.gerrit.server.update.BatchUpdate;
import com.google.gerrit.server.update.UpdateException;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.ChangeIdUtil;

/**
 * A single Guice instance serves every request. Request-scoped Gerrit objects (ChangesCollection,
 * PostReview, GetRelated, GetDiff, SubmittedTogether, SuggestChangeReviewers, ReviewDb, Sequences)
 * are therefore held as Providers. Each one is fetched with get() inside a scoped call, not cached
 * in a field.
 */
@Singleton
public class ChangeHandler {

	/**
	 * Runs callables in the requesting user's request scope and supplies scoped instances such as
	 * RestChangeQuery; every Gerrit call in this class goes through it.
	 */
	private final RestRequestManager manager;
	private final Utilities utilities;
	/**
	 * Server identity; only its time zone is used, when building the committer identity for
	 * generated merge commits.
	 */
	private final PersonIdent myIdent;
	private final BatchUpdate.Factory updateFactory;
	private final ChangeInserter.Factory changeInserterFactory;
	private final PatchSetInserter.Factory patchSetInserterFactory;
	private final ChangeEditUtil editUtil;
	private final ChangeEditJson changeEditJson;
	private final ChangeEditModifier editModifier;
	private final PublishChangeEdit publishChangeEdit;
	private final RebaseChangeEdit rebaseChangeEdit;
	private final DeleteChangeEdit deleteChangeEdit;
	private final CreateChange createChange;
	private final DeleteChange deleteChange;
	private final DeleteDraftPatchSet deleteDraftPatchSet;
	private final PublishDraftPatchSet publishDraftPatchSet;
	private final PublishDraftPatchSet.CurrentRevision publishDraftChange;
	private final PutTopic putTopic;
	/**
	 * Resolved with get() on each use, so change ids are parsed against the collection of the
	 * scope that is current at that moment.
	 */
	private final Provider<ChangesCollection> changesProvider;
	private final Revisions revisions;
	/**
	 * A fresh PostReview per apply. It is used for change messages, votes and publishing drafts,
	 * with different draft-handling modes.
	 */
	private final Provider<PostReview> review;
	private final CommentsUtil patchLineCommentsUtil;
	private final CreateDraftComment createDraftComment;
	private final PutDraftComment putDraftComment;
	private final DeleteDraftComment deleteDraftComment;
	private final ApprovalsUtil approvalsUtil;
	private final Reviewers reviewers;
	private final PostReviewers postReviewers;
	private final DeleteReviewer	deleteReviewer;
	private final Provider<SuggestChangeReviewers> suggestChangeReviewers;
	private final Submit submit;
	private final Rebase rebase;
	private final CherryPick cherryPick;
	/**
	 * ReviewDb is fetched per use for account lookups, approvals, comments and batch updates; it
	 * is never held across scoped calls.
	 */
	private final Provider<ReviewDb> db;
	private final Provider<Sequences> sequences;
	private final AccountCache accountCache;
	private final Provider<GetRelated> getRelated;
	private final Provider<SubmittedTogether> submittedTogether;
	private final Provider<GetDiff> getDiff;
	private final ProjectUtilities projectUtilities;
	private final AnonymousCowardNameProvider anonymousNameProvider;
	private final PatchListCache patchListCache;
	private final DiffUtilities diffUtilities;
	private final ToUniqueChangeIdConverter toUniqueChangeId;
    /**
     * Content used by updateChangeEditFile when the new file content is null or empty, in place of
     * an EncodedRawInput.
     */
    private final RawInput       emptyRawInput;
	
	/**
	 * Prefix of the query error raised for a bad status operator; getChangesForUser maps it to 400
	 * InvalidStatus.
	 */
	private static final String INVALID_STATUS_ERROR = "Error in operator status:";
	/**
	 * Prefix of the query error raised when a project group filter names no known group;
	 * getChangesForUser maps it to 404 TeamForgeProjectNotFound.
	 */
	private static final String INVALID_TEAMFORGE_PROJECT_ERROR = "No user or group matches \"TF-Projects/";
	/**
	 * Substring searched for in an exception message or in its direct cause; a match becomes 400
	 * RejectedByTeamForge in handleRejectedByTeamForgeException.
	 */
	private static final String REJECTED_BY_TEAMFORGE = "Rejected by TeamForge";
	/**
	 * Submit description titles starting with this text are returned by getMergeBlockedByMessage
	 * as the reason a merge is blocked.
	 */
	private static final String THIS_CHANGE_DEPENDS_ON_OTHER = "This change depends on other";
	/**
	 * Submit description titles containing this text anywhere are also reported by
	 * getMergeBlockedByMessage.
	 */
	private static final String PROBLEMS_WITH = "Problems with";
	
	/**
	 * The whole mention must be "team" followed by one or more digits: "team42" matches, while
	 * "team", "teamA" and "xteam42" do not. Only matching mentions get the second reviewer attempt
	 * in addReviewersFromMentions.
	 */
	private static final Pattern TEAM_ID = Pattern.compile("^team\\d+$");
	/**
	 * Passed to SubmittedTogether so the result includes changes the user cannot see, instead of
	 * having them withheld.
	 */
	private static final EnumSet<SubmittedTogetherOption> INCLUDE_HIDDEN_SUBMITTED_TOGETHER =
		EnumSet.of(SubmittedTogetherOption.NON_VISIBLE_CHANGES);
	
	// Converts Gerrit Comment to REST API LineComment
	public Function<Comment, LineComment> TO_LINE_COMMENT =
		new Function<Comment, LineComment>() {
		// Copies the comment key (patch set, file, uuid), line, message, reply parent and author
		// id into the model. It then derives the side and parent fields from Gerrit's numeric
		// side.
		@Override
		public LineComment apply(Comment input) {
			LineComment lineComment = new LineComment();
			lineComment.setPatchSet(input.key.patchSetId);
			lineComment.setFilename(input.key.filename);
			// Timestamps are rendered as UTC strings, as for every other date this class puts into
			// the model.
			lineComment.setDate(ChangeUtilities.getUtcDateString(input.writtenOn));
			lineComment.setId(input.key.uuid);
			lineComment.setLineNumber(input.lineNbr);
			lineComment.setMessage(input.message);
			lineComment.setParentId(input.parentUuid);
			lineComment.setAuthorId(input.author.getId());
			// A range exists only for comments anchored to a character span; whole-line comments
			// keep a null range in the model.
			if (input.range != null) {
				CommentRange range = new CommentRange();
				range.setStartLine(input.range.startLine);
				range.setStartCharacter(input.range.startChar);
				range.setEndLine(input.range.endLine);
				range.setEndCharacter(input.range.endChar);
				lineComment.setRange(range);
			}
			// The author is resolved through the account cache via getPerson. An unknown account
			// leaves the author null, and getLineCommentsForUser later dereferences it when
			// filtering drafts.
			lineComment.setAuthor(getPerson(lineComment.getAuthorId()));
			// Gerrit stores the side as a short. Only 1 becomes "new"; 0 and every other value,
			// negative ones included, become "ancestor".
			switch (input.side) {
			case 1:
				lineComment.setSide("new");
				break;
			case 0:
			default:
				lineComment.setSide("ancestor");
			}
			// A negative side encodes the parent number of a merge commit. For example, side -2
			// yields side "ancestor" with parent 2, while side 0 leaves parent unset.
			if (input.side < 0) {
				lineComment.setParent(input.side * -1);
			}
			return lineComment;
		}
	};

	// Converts LineCommentPostEntity to REST API DraftInput
	public Function<LineCommentPostEntity, DraftInput> TO_DRAFT_INPUT =
		new Function<LineCommentPostEntity, DraftInput>() {
		// Builds a Gerrit DraftInput from a posted model comment. It is used both to create new
		// drafts and to update existing ones.
		@Override
		public DraftInput apply(LineCommentPostEntity input) {
			DraftInput draftInput = new DraftInput();
			draftInput.message = input.getMessage();
			draftInput.parent = input.getParent();
			draftInput.line = input.getLineNumber();
			draftInput.path = input.getFilename();
			draftInput.inReplyTo = input.getParentId();
			// Only the exact string "new" selects the revision side; null, "ancestor" or any other
			// value puts the draft on the parent side.
			if ("new".equals(input.getSide())) {
				draftInput.side = Side.REVISION;
			} else {
				draftInput.side = Side.PARENT;
			}
			// Without a range the draft is a whole-line comment; a supplied range is copied field
			// by field into Gerrit's Comment.Range.
			if (input.getRange() != null) {
				com.google.gerrit.extensions.client.Comment.Range range =
					new com.google.gerrit.extensions.client.Comment.Range();
				range.startLine = input.getRange().getStartLine();
				range.endLine = input.getRange().getEndLine();
				range.startCharacter = input.getRange().getStartCharacter();
				range.endCharacter = input.getRange().getEndCharacter();
				draftInput.range = range;
			}
			return draftInput;
		}
	};

	// Note: This code is used only if a line comment is being published immediately.
	// Converts REST API CommentInfo to REST API CommentInput
	public Function<CommentInfo, ReviewInput.CommentInput> TO_COMMENT_INPUT =
		new Function<CommentInfo, ReviewInput.CommentInput>() {
		// Field-by-field copy with no conversion, so the CommentInfo must already carry the
		// parent, patch set and side values wanted in the CommentInput.
		@Override
		public ReviewInput.CommentInput apply(CommentInfo input) {
			ReviewInput.CommentInput commentInput = new ReviewInput.CommentInput();
			commentInput.id = input.id;
			commentInput.inReplyTo = input.inReplyTo;
			commentInput.parent = input.parent;
			commentInput.line = input.line;
			commentInput.message = input.message;
			commentInput.patchSet = input.patchSet;
			commentInput.path = input.path;
			commentInput.range = input.range;
			commentInput.side = input.side;
			commentInput.updated = input.updated;
			return commentInput;
		}
	};
	
	/**
	 * Converts one patch-list entry into a model file with its change status and line counts.
	 */
	private Function<PatchListEntry, File> TO_FILE = new Function<PatchListEntry, File>() {
		@Override
		public File apply(PatchListEntry input) {
		    // Always creates a FileWithConflicts, so getChangeFileInfo can later mark conflicts on
		    // any file with an instanceof check.
		    File file = new FileWithConflicts();
			// A deleted file has no new name, so the old name is used instead; every other change
			// type is listed under its new name.
			file.setFilename(input.getNewName() == null ? input.getOldName() : input.getNewName());
			file.setStatusByChangeType(input.getChangeType());
			Stats stats = new Stats();
			stats.setAdditions(input.getInsertions());
			stats.setDeletions(input.getDeletions());
			// The total is the sum of the two counts; for example, 5 insertions and 3 deletions
			// give a total of 8.
			stats.setTotal(input.getInsertions() + input.getDeletions());
			file.setStats(stats);
			return file;
		}
	};
	
	/**
	 * Guice injects every collaborator; the constructor only stores them and performs no calls.
	 */
	@Inject
	public ChangeHandler(
			@GerritPersonIdent PersonIdent myIdent,
			BatchUpdate.Factory updateFactory,
			ChangeInserter.Factory changeInserterFactory,
			PatchSetInserter.Factory patchSetInserterFactory,
			ChangeEditUtil editUtil,
			ChangeEditJson changeEditJson,
			ChangeEditModifier editModifier,
			PublishChangeEdit publishChangeEdit,
			RebaseChangeEdit rebaseChangeEdit,
			DeleteChangeEdit deleteChangeEdit,
			CreateChange createChange,
			DeleteChange deleteChange,
			DeleteDraftPatchSet deleteDraftPatchSet,
			PublishDraftPatchSet publishDraftPatchSet,
			PublishDraftPatchSet.CurrentRevision publishDraftChange,
			PutTopic putTopic,
			Provider<ChangesCollection> changesProvider,
			Revisions revisions,
			Provider<PostReview> review,
			Provider<ReviewDb> db,
			Provider<Sequences> sequences,
			AccountCache accountCache,
			CommentsUtil patchLineCommentsUtil,
			CreateDraftComment createDraftComment,
			PutDraftComment putDraftComment,
			DeleteDraftComment deleteDraftComment,
			ApprovalsUtil approvalsUtil,
			Reviewers reviewers,
			PostReviewers postReviewers,
			DeleteReviewer deleteReviewer,
			Provider<SuggestChangeReviewers> suggestChangeReviewers,
			Submit submit,
			Rebase rebase,
			CherryPick cherryPick,
			RestRequestManager manager,
			Utilities utilities,
			Provider<GetRelated> getRelated,
			Provider<SubmittedTogether> submittedTogether,
			ProjectUtilities projectUtilities,
			Provider<GetDiff> getDiff,
			AnonymousCowardNameProvider anonymousNameProvider,
			PatchListCache patchListCache,
			DiffUtilities diffUtilities,
			ToUniqueChangeIdConverter toUniqueChangeId,
			EmptyRawInput emptyRawInput) {
		this.manager = manager;
		this.utilities = utilities;
		this.myIdent = myIdent;
		this.updateFactory = updateFactory;
		this.changeInserterFactory = changeInserterFactory;
		this.patchSetInserterFactory = patchSetInserterFactory;
		this.editUtil = editUtil;
		this.changeEditJson = changeEditJson;
		this.editModifier = editModifier;
		this.publishChangeEdit = publishChangeEdit;
		this.rebaseChangeEdit = rebaseChangeEdit;
		this.deleteChangeEdit = deleteChangeEdit;
		this.createChange = createChange;
		this.deleteChange = deleteChange;
		this.deleteDraftPatchSet = deleteDraftPatchSet;
		this.publishDraftChange = publishDraftChange;
		this.publishDraftPatchSet = publishDraftPatchSet;
		this.putTopic = putTopic;
		this.changesProvider = changesProvider;
		this.revisions = revisions;
		this.review = review;
		this.patchLineCommentsUtil = patchLineCommentsUtil;
		this.createDraftComment = createDraftComment;
		this.putDraftComment = putDraftComment;
		this.deleteDraftComment = deleteDraftComment;
		this.approvalsUtil = approvalsUtil;
		this.reviewers = reviewers;
		this.postReviewers = postReviewers;
		this.deleteReviewer = deleteReviewer;
		this.suggestChangeReviewers = suggestChangeReviewers;
		this.submit = submit;
		this.rebase = rebase;
		this.cherryPick = cherryPick;
		this.db = db;
		this.sequences = sequences;
		this.accountCache = accountCache;
		this.getRelated = getRelated;
		this.submittedTogether = submittedTogether;
		this.getDiff = getDiff;
		this.projectUtilities = projectUtilities;
		this.anonymousNameProvider = anonymousNameProvider;
		this.patchListCache = patchListCache;
		this.diffUtilities = diffUtilities;
		this.toUniqueChangeId = toUniqueChangeId;
		this.emptyRawInput = emptyRawInput;
	}
	
	/**
	 * Returns the current patch set view without reviewer or vote data.
	 */
	public Change getChangeForUser(
			CurrentUser user,
			String changeId)
			throws Exception {
		return getChangeForUser(user, changeId, null, "none");
	}
	
	/**
	 * Defaults the mode to null, meaning a full, non-list model, and never loads the fetch
	 * commands of a change edit.
	 */
	public Change getChangeForUser(
			CurrentUser user,
			String changeId,
			String patchSet,
			String voteDetail)
			throws Exception {
		return getChangeForUser(user, changeId, patchSet, voteDetail, null, false);
	}
	
	// voteDetail: full = reviewers, votes and vote totals
	//             summary = reviewers and vote totals
	//             none = no vote data
	public Change getChangeForUser(
			CurrentUser user,
			final String changeId,
			final String patchSet,
			String voteDetail,
			final String mode,
			final boolean edit)
			throws Exception {

		// Search for most recent change by id.
		List<ChangeInfo> queryResult = manager.callInScope(user, new Callable<List<ChangeInfo>>() {
			@Override
			public List<ChangeInfo> call() throws Exception {
				// The query builder is obtained inside the callable, so it belongs to the user's
				// scope; the lookup goes by change id.
				RestChangeQuery queryBuilder = manager.getScopedInstance(RestChangeQuery.class);
				return queryBuilder.queryChangeById(changeId);
			}
		});
		
		// Only the first query hit is used. A null or empty result ends in 404 ChangeNotFound at
		// the bottom of the method.
		if (queryResult != null && !queryResult.isEmpty()) {
			// Minimal mode returns only the id and the last-updated time, skipping model
			// conversion, access checks and votes; setTopic uses it through getMinimalChange.
			if ("minimal".equals(mode)) {
				Change change = new Change(changeId);
				change.setUpdated(ChangeUtilities.getUtcDateString(queryResult.get(0).updated));
				return change;
			} else {
				// Full detail is requested unless mode is "list". The patch set argument selects
				// which patch set the model exposes as getPatchSet().
				final Change change = ChangeUtilities.getChange(
					queryResult.get(0), !"list".equals(mode), patchSet, mode);
				// A requested patch set number that the change does not have leaves getPatchSet()
				// null and yields 404 PatchSetNotFound. An omitted patch set never triggers this
				// check.
				if (patchSet != null && change.getPatchSet() == null) {
					throw new AppException(
						Response.Status.NOT_FOUND.getStatusCode(),
						"PatchSetNotFound",
						"Patch set " + patchSet + " not found in change " + change.getChangeId() + ".",
						null, null);
				}
				// Access information needs a ChangeControl, so it is computed in a second scoped
				// call and only outside list mode; list results carry no ChangeAccess.
				if (!"list".equals(mode)) {
					manager.callInScope(user, new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// With edit true, a missing change edit throws 404 ChangeEditNotFound,
							// because getChangeEdit is called with createIfNecessary and
							// ignoreNotFound both false.
							if (edit) {
								ChangeEdit changeEdit =
									getChangeEdit(change, false, false);
								EditInfo editInfo =
									changeEditJson.toEditInfo(changeEdit, true);
								List<FetchCommands> fetchCommands =
									ChangeUtilities.toFetchCommands(editInfo.fetch);
								change.setFetchCommands(fetchCommands);
							}
							ChangeControl changeControl = getChangeResource(change.getChangeId()).getControl();
							ChangeAccess changeAccess =
								ChangeUtilities.toChangeAccess(db.get(), changeControl);
							// For pull requests the access info also reports whether the user may
							// delete the source branch ref, checked through the project's ref
							// control for that branch.
							if (change.isPullRequest() && change.getSourceBranch() != null) {
								RefControl refControl =
									changeControl.getProjectControl().controlForRef(change.getSourceBranch());
								changeAccess.setCanDeleteSourceBranch(refControl.canDelete());
							}
							change.setChangeAccess(changeAccess);
							return null;
						}
					});
				}
				// Reviewers and vote totals are loaded for both "full" and "summary"; individual
				// votes only for "full". Any other value, "none" included, skips both extra scoped
				// calls.
				if ("full".equals(voteDetail) || "summary".equals(voteDetail)) {
					// get reviewers and vote data
					change.setReviewers(getReviewersForUser(user, change.getChangeId()).getReviewers());
					// Votes are taken from the requested patch set; a null patch set falls back to
					// the current one inside getVotesForUser.
					Votes votes = getVotesForUser(user, change.getChangeId(), patchSet);
					if ("full".equals(voteDetail)) {
						change.setVotes(votes.getVotes());
					}
					change.setVoteTotals(votes.getVoteTotals());
				}
				return change;
			}
		} else {
			throw new AppException(
				Response.Status.NOT_FOUND.getStatusCode(),
				"ChangeNotFound", changeId + " not found", null, null);
		}
	}
	
	/**
	 * Runs a filtered, paged change query as the user, converts the results, adds a next-page link
	 * when Gerrit reports more results, and can attach reviewers and votes to each change.
	 */
	public Changes getChangesForUser(
			final String baseUrl,
			CurrentUser user,
			final String changeId,
			final String query,
			final String gerritProject,
			final String teamForgeProject,
			final String status,
			final String sourceBranch,
			final String targetBranch,
			final String pullRequestsOnly,
			String voteDetail,
			final String start,
			final String limit,
			boolean includeMessages,
			boolean includeLabels,
			boolean includeRevisions)
			throws Exception {
		
		// Taken outside the scoped call and captured by the callable below, which then runs the
		// query inside the user's scope.
		RestChangeQuery queryBuilder = manager.getScopedInstance(RestChangeQuery.class);

		try {
			List<ChangeInfo> queryResult = manager.callInScope(user, new Callable<List<ChangeInfo>>() {
				@Override
				public List<ChangeInfo> call() throws Exception {
					return queryBuilder.query(
						RestChangeQuery.getChangesQuery(
							changeId, query, gerritProject, teamForgeProject, status, sourceBranch, targetBranch,
							pullRequestsOnly),
						includeMessages, includeLabels, includeRevisions, false, false, start, limit);
				}
			});
			
			// Results are converted without full detail; reviewers and votes are only added
			// further down when voteDetail asks for them.
			List<Change> changesList = queryResult.stream().map(c -> ChangeUtilities.toChange(c)).collect(Collectors.toList());
			
			Changes changes = new Changes();
			changes.setUsername(user.getUserName());
			changes.setChanges(changesList);
	
			// Gerrit flags only the last returned ChangeInfo with _moreChanges, so that entry
			// alone decides whether a next link is produced.
			if (queryResult.size() > 0) {
				ChangeInfo lastChange = queryResult.get(queryResult.size() - 1);
				if (lastChange._moreChanges != null && lastChange._moreChanges) {
					// The page size falls back to the number of results returned when no limit was
					// given. Example: start "20" and limit "10" produce a next link with
					// start=30&limit=10. A non-numeric start or limit throws
					// NumberFormatException, which passes through the catch below unchanged.
					int queryLimit =
						Strings.isNullOrEmpty(limit) ? queryResult.size() : Integer.parseInt(limit);
					Links links = new Links();
					int startNumber;
					if (Strings.isNullOrEmpty(start)) {
						startNumber = 0;
					} else {
						startNumber = Integer.parseInt(start);
					}
					int newStart = startNumber + queryLimit;
					// The next link carries the filters that select the changes: query, project,
					// TeamForge project, status, source and target branch and pull requests.
					StringBuilder next =
						new StringBuilder(baseUrl + "changes/?start=" + newStart + "&limit=" + queryLimit);
					// The free-text query is URL-encoded because it can hold spaces, ampersands
					// and operators that would otherwise break the link's query string.
					if (!Strings.isNullOrEmpty(query)) {
						next.append("&query=" + com.google.gerrit.extensions.restapi.Url.encode(query));
					}
					if (!Strings.isNullOrEmpty(sourceBranch)) {
						next.append("&source_branch=" + sourceBranch);
					}
					if (!Strings.isNullOrEmpty(gerritProject)) {
						next.append("&gerrit_project=" + gerritProject);
					}
					if (!Strings.isNullOrEmpty(teamForgeProject)) {
						next.append("&teamforge_project=" + teamForgeProject);
					}
					if (!Strings.isNullOrEmpty(status)) {
						next.append("&status=" + status);
					}
					if (!Strings.isNullOrEmpty(targetBranch)) {
						next.append("&target_branch=" + targetBranch);
					}
					if (!Strings.isNullOrEmpty(pullRequestsOnly)) {
						next.append("&pull_requests_only=" + pullRequestsOnly);
					}
					links.setNext(new Link(next.toString()));
					changes.set_links(links);
				}
			}
				
			// Each change costs two more scoped lookups (reviewers and votes), and votes always
			// come from the current patch set.
			if ("full".equals(voteDetail) || "summary".equals(voteDetail)) {
				// get reviewers and vote data
				for (Change change : changesList) {
					change.setReviewers(getReviewersForUser(user, change.getChangeId()).getReviewers());
					Votes votes = getVotesForUser(user, change.getChangeId());
					if ("full".equals(voteDetail)) {
						change.setVotes(votes.getVotes());
					}
					change.setVoteTotals(votes.getVoteTotals());
				}
			}
			
			return changes;

		} catch (Exception e) {
			// handle invalid status
			if (e.getMessage() != null) {
				// Gerrit reports a bad status operator only through its message text, so the
				// prefix is the only way to tell it apart and return 400 with the requested
				// status.
				if (e.getMessage().startsWith(INVALID_STATUS_ERROR)) {
					throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						"InvalidStatus",
						"Invalid status: " + status,
						null, null);
				}
				// handle invalid TeamForge project
				if (e.getMessage().startsWith(INVALID_TEAMFORGE_PROJECT_ERROR)) {
					// An unknown group filter also shows up only in the message text; it is
					// reported as 404 naming the requested project.
					throw new AppException(
						Response.Status.NOT_FOUND.getStatusCode(),
						"TeamForgeProjectNotFound",
						"TeamForge project not found: " + teamForgeProject,
						null, null);
				}
			}
			// Any other failure, or any exception without a message, is rethrown unchanged.
			throw e;
		}
	}
	
	/**
	 * Creates a new change with DRAFT status on the target branch through Gerrit's CreateChange,
	 * then returns the freshly loaded model.
	 */
	public Change createDraftChange(
			CurrentUser user,
			final Change change)
			throws Exception {

		// Anonymous users are rejected before any repository or Gerrit work is done.
		if (!(user instanceof IdentifiedUser)) {
			throw new NotSignedInException();
		}
		
		// The id returned by CreateChange is URL-decoded before it is used for the follow-up
		// lookup.
		String changeId = Url.decode(manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				// The target branch is checked here so that a missing branch yields a clear 404
				// BranchNotFound before Gerrit is asked to create anything.
				try (Repository repository = utilities.getRepository(change.getProject())) {
					Ref targetRef = repository.findRef(change.getTargetBranch());
					if (targetRef == null) {
						throw new AppException(
							Response.Status.NOT_FOUND.getStatusCode(),
							"BranchNotFound",
							"Branch " + change.getTargetBranch() + " does not exist.",
							null, null);
					}

					ChangeInput changeInput = new ChangeInput();
					changeInput.project = change.getProject();
					changeInput.branch = change.getTargetBranch();
					changeInput.status = ChangeStatus.DRAFT;
					changeInput.topic = change.getTopic();
					// Subject and description are joined with a blank line into the commit
					// message; for example, subject "Fix" and description "Details" give
					// "Fix\n\nDetails". With an empty description only the subject is used.
					changeInput.subject = Strings.isNullOrEmpty(change.getDescription()) ?
						change.getSubject() :
						change.getSubject() + "\n\n" + change.getDescription();
					try {
						com.google.gerrit.extensions.restapi.Response<ChangeInfo> response =
							createChange.apply(null, changeInput);
						return response.value().changeId;
					} catch (Exception e) {
						// handle rejection by TeamForge
						handleRejectedByTeamForgeException(e);
						throw e;
					}
				}
				
			}
		}));

		// Returns the current patch set with no vote data.
		return getChangeForUser(user, changeId);
	}
	
	public void deleteChange(
			CurrentUser user,
			final String changeId)
			throws Exception {

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The change is resolved before the try, so a change that does not exist fails
				// with Gerrit's own error rather than being mapped here.
				ChangeResource changeResource = getChangeResource(changeId);
				try {
					 deleteChange.apply(changeResource, null);
				} catch (Exception e) {
					// Only AuthException is translated, into 403 ChangeDeleteNotPermitted with
					// Gerrit's message; every other failure is rethrown.
					if (e instanceof AuthException) {
						throw new AppException(
							Response.Status.FORBIDDEN.getStatusCode(),
							"ChangeDeleteNotPermitted",
							e.getMessage(), null, null);
					} else {
						// Allow all other errors to propagate as is
						throw e;
					}
				}
				return null;
			}
		});
	}
	
	public void deleteDraftPatchSet(
			CurrentUser user,
			final String changeId,
			String patchSet)
			throws Exception {

		// The change is loaded with the requested patch set selected, so validateDraftRevision and
		// getPatchSetRevision both act on that patch set. An unknown number fails here with 404.
		final Change change = getChangeForUser(user, changeId, patchSet, "none");
		validateDraftRevision(change);

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// A change with a single patch set is refused with 400 CannotDeletePatchSet,
				// before Gerrit is called.
				if (change.getPatchSets().size() == 1) {
					throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						"CannotDeletePatchSet",
						"Patch set cannot be deleted because there are no other patch sets in the change.",
						null, null);
				}
				RevisionResource revisionResource = getPatchSetRevision(change);
				deleteDraftPatchSet.apply(revisionResource, null);
				return null;
			}
		});
	}
	
	public Change publishDraftChange(
		CurrentUser user,
		final String changeId,
		String patchSet)
		throws Exception {

		// Null or empty patchSet publishes the whole draft change; otherwise only the named patch
		// set is published.
		if (Strings.isNullOrEmpty(patchSet)) {
			return publishDraftChange(user, changeId);
		} else {
			return publishDraftPatchSet(user, changeId, patchSet);
		}
	}
	
	private Change publishDraftChange(
		CurrentUser user,
		final String changeId)
		throws Exception {

		// Rejects with 400 InvalidStatus unless the change status is DRAFT, before anything is
		// published.
		validateDraftChange(user, changeId);

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The CurrentRevision publisher acts on the change resource and publishes its
				// current patch set.
				com.google.gerrit.server.change.ChangeResource changeResource = getChangeResource(changeId);
				publishDraftChange.apply(changeResource, null);
				return null;
			}
		});

		return getChangeForUser(user, changeId);
	}
	
	private Change publishDraftPatchSet(
		CurrentUser user,
		final String changeId,
		String patchSet)
		throws Exception {

		final Change change = getChangeForUser(user, changeId, patchSet, "none");
		validateDraftRevision(change);
		
		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				RevisionResource revisionResource = getPatchSetRevision(change);

				// Temporarily update the patch set to be a draft so that it can
				// be published
				revisionResource.getPatchSet().setDraft(true);

				// Must run after the draft flag has been set on the resource's patch set object
				// above.
				publishDraftPatchSet.apply(revisionResource, null);
				return null;
			}
		});

		// Returns the change with the published patch set selected, so the caller sees that patch
		// set's new state.
		return getChangeForUser(user, changeId, patchSet, "none");
	}
	
	/**
	 * Scans the patch sets for the one whose number equals the selected patch set and throws 400
	 * InvalidStatus if it is not a draft. If no number matches, nothing is thrown. The selected
	 * patch set must be non-null, since intValue() is called on it.
	 */
	private void validateDraftRevision(Change change) throws AppException {
		for (PatchSet checkPatchSet : change.getPatchSets()) {
			if (checkPatchSet.getNumber() == change.getPatchSet().intValue()) {
				if (!checkPatchSet.isDraft()) {
					throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						"InvalidStatus",
						"Patch set is not a draft.",
						null, null);
				}
				break;
			}
		}
	}
	
	/**
	 * Pairs Gerrit's numeric change id with the model's selected patch set number. The
	 * RevisionResource is obtained through Revisions.parse rather than being constructed by hand.
	 */
	private RevisionResource getPatchSetRevision(final Change change)
		throws Exception {
		ChangeResource changeResource = getChangeResource(change.getChangeId());
		com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
			new com.google.gerrit.reviewdb.client.PatchSet.Id(
				changeResource.getChange().getId(), change.getPatchSet());
		RevisionResource revisionResource =
			revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
		
		return revisionResource;
	}
	
	/**
	 * Builds a merge commit of the source branch head onto the target branch tip, using the
	 * caller's common ancestor. Without rebase it creates a new change on the target branch; with
	 * rebase it adds a patch set to the existing change. It then sets the topic, reloads the
	 * change and posts a change message. commonAncestor must be a full hex object id, because
	 * ObjectId.fromString rejects anything else.
	 */
	public Change createChangeForUser(
			CurrentUser user,
			final Change change,
			final String commonAncestor,
			final boolean rebase)
			throws Exception {

		// Only identified users may create changes, since the committer identity and the change
		// owner come from the account.
		if (!(user instanceof IdentifiedUser)) {
			throw new NotSignedInException();
		}
		
		String changeId = Url.decode(manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				IdentifiedUser identifiedUser = (IdentifiedUser) user;
				try (Repository repository = utilities.getRepository(change.getProject())) {
					try (RevWalk revWalk = new RevWalk(repository)) {
						// Both branches are checked before any commit is parsed; either one
						// missing gives 404 BranchNotFound naming that branch.
						Ref sourceRef = repository.findRef(change.getSourceBranch());
						if (sourceRef == null) {
							throw new AppException(
								Response.Status.NOT_FOUND.getStatusCode(),
								"BranchNotFound",
								"Branch " + change.getSourceBranch() + " does not exist.",
								null, null);
						}

						Ref targetRef = repository.findRef(change.getTargetBranch());
						if (targetRef == null) {
							throw new AppException(
								Response.Status.NOT_FOUND.getStatusCode(),
								"BranchNotFound",
								"Branch " + change.getTargetBranch() + " does not exist.",
								null, null);
						}

						// Create merge commit message including a new change-ID.
						RevCommit commonAncestorCommit = revWalk.parseCommit(ObjectId.fromString(commonAncestor));
						RevCommit mergeTip = revWalk.parseCommit(targetRef.getObjectId());
						RevCommit sourceHeadCommit = revWalk.parseCommit(sourceRef.getObjectId());
						PersonIdent committerIdent =
							identifiedUser.newCommitterIdent(TimeUtil.nowTs(), myIdent.getTimeZone());
						// The description falls back to the subject; it feeds the change-id hash
						// below, not necessarily the commit message.
						String description = Strings.isNullOrEmpty(change.getDescription()) ?
							change.getSubject() :
							change.getDescription();
						// Compute change ID to use for now, even if it may get superseded below.
						ObjectId computedChangeId = ChangeIdUtil.computeChangeId(
							sourceHeadCommit.getTree(),
							mergeTip,
							sourceHeadCommit.getAuthorIdent(), committerIdent,
							description + committerIdent.getWhen().getTime());

						// When rebasing, the model's description is used verbatim as the commit
						// message. Otherwise ChangeUtilities builds the message from the change
						// and the computed id.
						String commitMessage =
							rebase ? change.getDescription() : ChangeUtilities.getChangeMessage(change, computedChangeId);

						// Preserve the original author if rebasing.
						PersonIdent authorIdent = null;
						// Only a rebase keeps the author of the previous change-set commit. For a
						// new change a null author is passed to createMergeCommit.
						if (rebase) {
							RevCommit previousMergeCommit =
								revWalk.parseCommit(ObjectId.fromString(change.getShas().getChangeSet()));
							authorIdent = previousMergeCommit.getAuthorIdent();
						}

						RevCommit mergeCommit;
						try (ObjectInserter oi = repository.newObjectInserter()) {
							// A null commit in the result means the merge could not be made; its
							// failure message is raised as an IntegrationException.
							MergeCommit mergeResult = ChangeUtilities.createMergeCommit(
								repository, oi, mergeTip, sourceHeadCommit, commonAncestorCommit, authorIdent,  
								committerIdent, commitMessage, revWalk, false, true);
							mergeCommit = mergeResult.getCommit();
							if (mergeCommit == null) {
								throw new IntegrationException(mergeResult.getFailureMessage());
							}
						}
						
						com.google.gerrit.reviewdb.client.Change.Key changeKey;
						// Key selection: a rebase keeps the existing change id. Otherwise the last
						// Change-Id footer of the merge commit wins; for example, footers I1 then
						// I2 give I2. Without any footer the key is "I" followed by the computed
						// id's hex name.
						if (rebase) {
							changeKey = new com.google.gerrit.reviewdb.client.Change.Key(change.getChangeId());
						} else {
							List<String> idList = mergeCommit.getFooterLines(FooterConstants.CHANGE_ID);
							if (!idList.isEmpty()) {
								// Use supplied change-ID, which is the last entry in the change-ID list from the commit message
								String idStr = idList.get(idList.size() - 1).trim();
								changeKey = new com.google.gerrit.reviewdb.client.Change.Key(idStr);
							} else {
								changeKey = new com.google.gerrit.reviewdb.client.Change.Key("I" + computedChangeId.name());
							}
						}
						
						// For a new change, the key is replaced by the unique id returned from
						// createNewChange. Any failure goes through the rejection handler, which
						// always throws, so no id is returned after an error.
						try {
							if (rebase) {
								// Add patch set to existing change.
								createNewPatchSet(repository, revWalk, mergeCommit, change);
							} else {
								// Create change and set target ref/branch.
								changeKey = new com.google.gerrit.reviewdb.client.Change.Key(createNewChange(
									repository, revWalk, changeKey,
									Project.NameKey.parse(change.getProject()),
									targetRef, mergeCommit, identifiedUser));
							} 
						} catch (Exception e) {
							// handle rejection by TeamForge
							handleRejectedByTeamForgeException(e);
						}
						
						// The key string is URL-decoded by the enclosing Url.decode before it is
						// used for the lookups that follow.
						return changeKey.get();
					}
				}
				
			}
		}));

		// The topic is set in a separate scoped call after the change exists; a null topic leaves
		// the change without one.
		if (change.getTopic() != null) {
			// Set topic on newly created change (only if specified).
			Topic topic = new Topic();
			topic.setTopic(change.getTopic());
			setTopic(user, changeId, topic);
		}
		
		Change newChange = getChangeForUser(user, changeId);

		// Add a change message describing the new patch set.
		String message = null;
		// After a rebase the new current patch set is the one just added, so the message names the
		// previous number. For example, current patch set 4 gives "Patch set 3 was rebased", while
		// a new change gives "Uploaded patch set 1.".
		if (rebase) {
			message =
				"Patch set " + (newChange.getCurrentPatchSet() - 1) + " was rebased";
		} else {
			message =
				"Uploaded patch set " + newChange.getCurrentPatchSet() + ".";
		}
		addChangeMessageForUser(user, changeId, null, message);

		return newChange;
		
	}
	
	/**
	 * The Abandon action is supplied by the caller rather than injected. The message is optional,
	 * and the result includes full vote detail.
	 */
	public Change abandonChangeForUser(
			CurrentUser user,
			final String changeId,
			final Message message,
			final Abandon abandon)
			throws Exception {
		manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ChangeResource changeResource = getChangeResource(changeId);
				AbandonInput input = new AbandonInput();
				if (message != null) {
					input.message = message.getMessage();
				}
				abandon.apply(changeResource, input);
				return changeId;
			}
		});

		return getChangeForUser(user, changeId, null, "full");
	}
	
	/**
	 * Mirrors abandonChangeForUser, using the caller-supplied Restore action and an optional
	 * message.
	 */
	public Change restoreChangeForUser(
			CurrentUser user,
			final String changeId,
			final Message message,
			final Restore restore)
			throws Exception {
		manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ChangeResource changeResource = getChangeResource(changeId);
				RestoreInput input = new RestoreInput();
				if (message != null) {
					input.message = message.getMessage();
				}
				restore.apply(changeResource, input);
				return changeId;
			}
		});
		
		return getChangeForUser(user, changeId, null, "full");
	}
	
	/**
	 * Returns the revert change that Gerrit creates, not the original change; it is looked up by
	 * the returned ChangeInfo id.
	 */
	public Change revertChangeForUser(
			CurrentUser user,
			final String changeId,
			final Message message,
			final Revert revert)
			throws Exception {
		String newChangeId = manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ChangeResource changeResource = getChangeResource(changeId);
				RevertInput input = new RevertInput();
				if (message != null) {
					input.message = message.getMessage();
				}
				ChangeInfo changeInfo = revert.apply(changeResource, input);
				return changeInfo.id;
			}
		});
		
		return getChangeForUser(user, newChangeId);
	}
	
	public Change rebaseChangeForUser(
			CurrentUser user,
			final Change change,
			final Change parentChange,
			final String commonAncestor)
			throws Exception {

		manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Pull requests are rebased by regenerating their merge commit through
				// createChangeForUser with rebase set, which opens its own nested scoped call.
				// Other changes use Gerrit's Rebase on the current patch set.
				if (change.isPullRequest()) {
					createChangeForUser(user, change, commonAncestor, true);
				} else {
					RevisionResource revisionResource = getRevisionResource(change);
					RebaseInput input = new RebaseInput();
					// The base is the parent change's number when one is given; otherwise an empty
					// base string is passed to Gerrit.
					if (parentChange != null) {
						input.base = Integer.toString(parentChange.getNumber());
					} else {
						input.base = "";
					}
					try {
						rebase.apply(revisionResource, input);
					} catch (Exception e) {
						// Improve error message.
						throw new AppException(
							Response.Status.BAD_REQUEST.getStatusCode(),
							"ChangeNotRebased",
							e.getMessage(),
							null, null);
					}
				}
				return change.getChangeId();
			}
		});
		
		// Reloaded with full vote detail, so the returned model reflects the new patch set.
		return getChangeForUser(user, change.getChangeId(), null, "full");
	}
	
	/**
	 * Asks Gerrit's Submit action for its UI description on the current patch set. The title is
	 * returned only when it explains a dependency or a problem. In every other case, including a
	 * missing description or title, the result is null.
	 */
	public String getMergeBlockedByMessage(
		CurrentUser user,
		final Change change)
		throws Exception {

		String message = manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ChangeResource changeResource = getChangeResource(change.getChangeId());
				com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
					new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getCurrentPatchSet());
				RevisionResource revisionResource =
					revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
				UiAction.Description description = submit.getDescription(revisionResource);
				if (description != null && description.getTitle() != null &&
					(description.getTitle().startsWith(THIS_CHANGE_DEPENDS_ON_OTHER) ||
					description.getTitle().contains(PROBLEMS_WITH))) {
					return description.getTitle();
				} else {
					return null;
				}
			}
		});
		
		return message;
	}
	
	public Change mergeChangeForUser(
			CurrentUser user,
			final String changeId,
			final MergeChange mergeChange)
			throws Exception {
		
		// Loaded first because the current patch set number is needed to build the revision that
		// is submitted.
		final Change change = getChangeForUser(user, changeId);
		
		manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ChangeResource changeResource = getChangeResource(changeId);
				com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
					new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getCurrentPatchSet());
				com.google.gerrit.reviewdb.client.PatchSet patchSet =
					new com.google.gerrit.reviewdb.client.PatchSet(patchSetId);
				// The RevisionResource is built directly from the change resource and a bare
				// PatchSet carrying only its id.
				RevisionResource revisionResource =
					new RevisionResource(changeResource, patchSet);
				SubmitInput submitInput = new SubmitInput();
				// onBehalfOf is set only when a MergeChange is supplied; a null MergeChange
				// submits as the calling user.
				if (mergeChange != null) {
					submitInput.onBehalfOf = mergeChange.getOnBehalfOf();
				}
				submit.apply(revisionResource, submitInput);
				return changeId;
			}
		});
		
		return getChangeForUser(user, changeId, null, "full");
	}
	
	public Change cherryPickChange(
		CurrentUser user,
		final Change change,
		final CherryPickChange cherryPickChange)
		throws Exception {

		String newChangeId =
			manager.callInScope(user, new Callable<String>() {
				@Override
				public String call() throws Exception {
					// The current patch set is cherry-picked; only the destination and the message
					// come from the caller.
					ChangeResource changeResource = getChangeResource(change.getChangeId());
					com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
						new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getCurrentPatchSet());
					RevisionResource revisionResource =
						revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
					CherryPickInput cherryPickInput = new CherryPickInput();
					cherryPickInput.destination = cherryPickChange.getDestination();
					cherryPickInput.message = cherryPickChange.getMessage();
					ChangeInfo newChange = cherryPick.apply(revisionResource, cherryPickInput);
					return newChange.changeId;
				}
			});
		
		// Returns the new change created by the cherry-pick, with full vote detail.
		return getChangeForUser(user, newChangeId, null, "full");
	}
	
	public List<Change> getRelatedChanges(
		final Change change,
		CurrentUser user)
		throws Exception {

		// Stays null when Gerrit reports no related changes, so callers receive null rather than
		// an empty list.
		List<Change> relatedChanges = null;

		List<GetRelated.ChangeAndCommit> changeAndCommits =
			manager.callInScope(user, new Callable<List<GetRelated.ChangeAndCommit>>() {
				@Override
				public List<GetRelated.ChangeAndCommit> call() throws Exception {
					ChangeResource changeResource = getChangeResource(change.getChangeId());
					com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
						new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getCurrentPatchSet());
					RevisionResource revisionResource =
						revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
					GetRelated.RelatedInfo relatedInfo = getRelated.get().apply(revisionResource);
					return relatedInfo.changes;
				}
			});
		
		if (changeAndCommits.size() > 0) {
			relatedChanges = new ArrayList<Change>();
			boolean selfFound = false;
			for (GetRelated.ChangeAndCommit changeAndCommit : changeAndCommits) {
				// The change itself is recognized either by an exact id or by the model id ending
				// in "~" plus Gerrit's id. For example, "proj~master~I12" matches I12.
				if (change.getChangeId().endsWith("~" + changeAndCommit.changeId) ||
					changeAndCommit.changeId.equals(change.getChangeId())) {
					selfFound = true;
				} else {
					// Each related change costs a list-mode lookup with full vote detail. Entries
					// listed before the change itself are marked "neededBy" and entries after it
					// "dependsOn".
					Change relatedChange = getChangeForUser(user, changeAndCommit.changeId, null, "full", "list", false);
					relatedChange.setRelationship(selfFound ? "dependsOn" : "neededBy");
					relatedChanges.add(relatedChange);
				}
			}
		}
		
		return relatedChanges;
	}
	
	public List<Change> getSubmittedTogether(
		final Change change,
		CurrentUser user)
		throws Exception {

		return manager.callInScope(user, new Callable<List<Change>>() {
			@Override
			public List<Change> call() throws Exception {
				// Stays null unless Gerrit returns at least two changes, i.e. something other than
				// the change alone.
				List<Change> submittedTogetherChanges = null;
	
				ChangeResource changeResource = getChangeResource(change.getChangeId());
				SubmittedTogetherInfo info = (SubmittedTogetherInfo) submittedTogether
					.get()
					.addSubmittedTogetherOption(INCLUDE_HIDDEN_SUBMITTED_TOGETHER)
					.apply(changeResource);
				List<ChangeInfo> changeInfos = info.changes;
				
				if (changeInfos.size() > 1) {
					submittedTogetherChanges = changeInfos.stream().map(c -> ChangeUtilities.toChange(c)).collect(Collectors.toList());
					
					// Exclude the change itself from the result.
					List<Change> filteredChanges = new ArrayList<Change>();
					for(Change submittedTogetherChange : submittedTogetherChanges) {
						// The change itself is excluded by exact id; each remaining change is
						// enriched before it is added.
						if (!submittedTogetherChange.getChangeId().equals(change.getChangeId())) {
							
							// replace the owner account entity with the 
							// actual gerrit account, this is needed to include
							// the account's name and email address.
							Account.Id id = Account.Id.parse(submittedTogetherChange.getOwner().getId());
							Account account = db.get().accounts().get(id);
							submittedTogetherChange.getOwner().setName(account.getFullName());
							submittedTogetherChange.getOwner().setEmail(account.getPreferredEmail());

							// make sure the votes are appended as this utilizes the review db
							// and its not included up on calling toChange.
							Votes votes = getVotesForUser(user, submittedTogetherChange.getChangeId());
							submittedTogetherChange.setVotes(votes.getVotes());
							submittedTogetherChange.setVoteTotals(votes.getVoteTotals());
							// add to the filtered list.
							filteredChanges.add(submittedTogetherChange);
						}
					}
					submittedTogetherChanges = filteredChanges;
				}
			
				return submittedTogetherChanges;
			}
		});
	}
	
	/**
	 * Query-based variant: runs RestChangeQuery.queryRelated with the given relation and returns
	 * the other changes with their votes. An empty query gives null, and a result holding only the
	 * change itself gives an empty list.
	 */
	public List<Change> getRelatedChanges(
		final Change change,
		CurrentUser user,
		final int relation)
		throws Exception {
		
		List<Change> relatedChanges = null;

		// Obtained outside the scoped call and captured by the callable, as in getChangesForUser.
		RestChangeQuery queryBuilder = manager.getScopedInstance(RestChangeQuery.class);
		List<ChangeInfo> queryResult =
			manager.callInScope(user, new Callable<List<ChangeInfo>>() {
				@Override
				public List<ChangeInfo> call() throws Exception {
					return queryBuilder.queryRelated(change, relation);
				}
			});
			
		if (queryResult.size() > 0) {
			relatedChanges = queryResult.stream().map(c -> ChangeUtilities.toChange(c)).collect(Collectors.toList());
			
			// Exclude the change itself from the result.
			List<Change> filteredChanges = new ArrayList<Change>();
			for(Change relatedChange : relatedChanges) {
				// The change itself is excluded by exact id only, unlike the "~" suffix match used
				// by the GetRelated variant above.
				if (!relatedChange.getChangeId().equals(change.getChangeId())) {
					Votes votes = getVotesForUser(user, relatedChange.getChangeId());
					relatedChange.setVotes(votes.getVotes());
					relatedChange.setVoteTotals(votes.getVoteTotals());
					filteredChanges.add(relatedChange);
				}
			}
			relatedChanges = filteredChanges;
		}
		
		return relatedChanges;
	}

	/**
	 * Returns one page of the change's files with diff, raw, download and contents links.
	 * Conflicts are marked for open pull requests. The min and max line statistics are computed
	 * over all files, not just the page.
	 */
	public Files getChangeFileInfo(
		CurrentUser user,
		String baseUrl,
		Change change,
		final String commonAncestor,
		String diffBase,
		final Integer limit,
		final Integer start,
		final String mode)
		throws Exception {
		
		// Determine default diffBase, if necessary
		if (Strings.isNullOrEmpty(diffBase) && change.getParents() != null && !change.getParents().isEmpty()) {
			// Without an explicit base the diff is taken against the first parent; a change
			// without parents keeps a null base.
			diffBase = change.getParents().get(0);
		}
		
		// -1 means no limit, both here and in getFiles.
		int fileLimit = limit == null ? -1 : limit;

		try (Repository repository = utilities.getRepository(change.getProject())) {
			// look up conflicted files in the change set with the merge target branch
			Map<String, String> conflictedFiles =
				commonAncestor != null && change.isPullRequest() && change.isOpen()
					? ChangeUtilities.getConflictedFiles(repository, change, commonAncestor)
					: null;
			
			// A null or negative start counts from the first file.
			int startNumber = (start == null || start < 0) ? 0 : start;
			// Get files (ordered) under review
			Files files = getFiles(user, change, diffBase, startNumber, fileLimit, mode);
			List<File> fileList = files.getFiles();
			List<File> limitedFileList = new ArrayList<File>();
			for (int i = 0; i < fileList.size(); i++) {
				File file = fileList.get(i);
				// Mark the file as conflicted if necessary
				if (file instanceof FileWithConflicts && conflictedFiles != null) {
					String conflictContent = conflictedFiles.get(file.getFilename());
					if (conflictContent != null) {
						((FileWithConflicts)file).setConflictContent(conflictContent);
						((FileWithConflicts)file).setConflicted(true);
					}
				}
				// Include file if above the start cursor and under the limit
				if (i >= startNumber && (fileLimit == -1 || limitedFileList.size() < fileLimit)) {
					// add hateoas for each file
					String refspec =
						change.getChangeEdit() != null && Boolean.TRUE.equals(change.getShowChangeEdit()) ?
							change.getChangeEdit().getEditCommit() :
							change.getShas().getChangeSet();
					// The second refspec is the diff base, or the change set's target branch
					// commit when there is no base.
					String refspec2 =
						// Without a diff base, diff against the change set target branch.
						Strings.isNullOrEmpty(diffBase) ?
							change.getShas().getChangeSetTargetBranch() :
							diffBase;
					file.get_links().setDiff(new Link(baseUrl + "repos/" + change.getProject() + "/contents/diff/" + file.getFilename() + "?refspec=" + refspec + "&refspec_2=" + refspec2));
					// Submodules get no raw, download or contents links.
					if (file.getSubmodule() == null) {
						file.get_links().setRaw(new Link(baseUrl + "repos/" + change.getProject() + "/raw/" + file.getFilename() + "?refspec=" + change.getShas().getChangeSet()));
						file.get_links().setDownload(new Link(baseUrl + "repos/" + change.getProject() + "/download/" + file.getFilename() + "?refspec=" + change.getShas().getChangeSet()));
						file.get_links().setContents(new Link(baseUrl + "repos/" + change.getProject() + "/contents/" + file.getFilename() + "?refspec=" + change.getShas().getChangeSet()));
					}
					limitedFileList.add(file);
				}
			}
			
			// Determine conflict status and line statistics
			boolean conflicted = false;
			// -1 marks that no file with stats has been seen yet; it is reset to 0 below, so a
			// change without stats reports 0 for both minimums.
			long minFileLinesAdded = -1l;
			long minFileLinesDeleted = -1l;
			long maxFileLinesAdded = 0l;
			long maxFileLinesDeleted = 0l;
			for (File file : fileList) {
				if (file instanceof FileWithConflicts && ((FileWithConflicts)file).isConflicted()) {
					conflicted = true;
				}
				if (file.getStats() != null) {
					if (minFileLinesAdded == -1l || file.getStats().getAdditions() < minFileLinesAdded) {
						minFileLinesAdded = file.getStats().getAdditions();
					}
					if (file.getStats().getAdditions() > maxFileLinesAdded) {
						maxFileLinesAdded = file.getStats().getAdditions();
					}
					if (minFileLinesDeleted == -1l || file.getStats().getDeletions() < minFileLinesDeleted) {
						minFileLinesDeleted = file.getStats().getDeletions();
					}
					if (file.getStats().getDeletions() > maxFileLinesDeleted) {
						maxFileLinesDeleted = file.getStats().getDeletions();
					}
				}
			}
			if (minFileLinesAdded == -1l) {
				minFileLinesAdded = 0l;
			}
			if (minFileLinesDeleted == -1l) {
				minFileLinesDeleted = 0l;
			}
			files.setMinFileLinesAdded(minFileLinesAdded);
			files.setMinFileLinesDeleted(minFileLinesDeleted);
			files.setMaxFileLinesAdded(maxFileLinesAdded);
			files.setMaxFileLinesDeleted(maxFileLinesDeleted);
			
			files.setFiles(limitedFileList);
			
			// notIncludedCount is the number of files after the window: for example, 25 - 10 - 10
			// = 5. When start lies past the end, or the page reaches the last file, it is not set.
			if (limitedFileList.size() < (fileList.size() - startNumber)) {
				files.setNotIncludedCount(fileList.size() - limitedFileList.size() - startNumber);
			}

			// The change is marked conflicted if any file is conflicted, whether or not that file
			// falls inside the page.
			files.setConflicted(conflicted);
			
			return files;
		}
	}
	
	public Change setTopic(
			CurrentUser user,
			final String changeId,
			final Topic topic)
			throws Exception {
		manager.callInScope(user, new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			// A null Topic sends an input with a null topic to PutTopic.
			ChangeResource changeResource = getChangeResource(changeId);
			@SuppressWarnings("deprecation")
			PutTopic.Input input = new PutTopic.Input();
			if (topic != null) {
				input.topic = topic.getTopic();
			}
			try {
				putTopic.apply(changeResource, input);
			} catch (AuthException e) {
				throw new AppException(
					Response.Status.FORBIDDEN.getStatusCode(),
					"TopicChangeNotPermitted", e.getMessage(), null, null);
			}
			return null;
		}
		});
		
		// Returns only the id and update time, not the full change.
		return getMinimalChange(user, changeId);
	}

	// patch set number should be null to add a change message to the current patch set.
	// adds reviewers for any mentions in the message
	public void addChangeMessageForUser(
			CurrentUser user,
			final String changeId,
			final String patchSet,
			final String message)
			throws Exception {

		// Posts a change message as a review on the chosen patch set, then adds any mentioned
		// users as reviewers. Anonymous users are rejected first.
		if (!(user instanceof IdentifiedUser)) {
			throw new NotSignedInException();
		}

		manager.callInScope(user, new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			// The model is needed for its project and id when resolving mentions after the review
			// has been posted.
			final Change change = getChangeForUser(user, changeId);
			ChangeResource changeResource = getChangeResource(changeId);
			// An empty patch set string uses the current patch set. Otherwise the string must be
			// numeric, or getPatchSetId throws 400 InvalidNumeric.
			com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId = 
				Strings.isNullOrEmpty(patchSet) ?
					changeResource.getChange().currentPatchSetId() :
					getPatchSetId(user, changeId, patchSet);
			RevisionResource revisionResource =
				revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
			ReviewInput input = new ReviewInput();
			input.message = message;
			// KEEP leaves the user's draft comments unpublished, so posting a plain message does
			// not release them.
			input.drafts = ReviewInput.DraftHandling.KEEP;
			review.get().apply(revisionResource, input);

			addReviewersFromMentions(user, change, message);
			return null;
		}
		});
	}

	public Change publishChangeEdit(
			CurrentUser user,
			final String changeId)
			throws Exception {

		// This call fails if there is no change edit.
		getChangeEdit(user, changeId, false);

		manager.callInScope(user, new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			ChangeResource changeResource = getChangeResource(changeId);
			// post(resource) yields the publish action for this change, which is then applied to
			// the same resource.
			publishChangeEdit.post(changeResource).apply(changeResource, null);
			return null;
		}
		});
		return getChangeForUser(user, changeId, null, "full");
	}
	
	public Change rebaseChangeEdit(
			CurrentUser user,
			final String changeId)
			throws Exception {

		// This call fails if there is no change edit.
		getChangeEdit(user, changeId, false);

		manager.callInScope(user, new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			ChangeResource changeResource = getChangeResource(changeId);
			try {
				rebaseChangeEdit.post(changeResource).apply(changeResource, null);
			} catch (ResourceConflictException e) {
				// Gerrit signals an edit that needs no rebase only through this message text; it
				// is mapped to 400 ChangeEditAlreadyOnLatestPatchset.
				if (e.getMessage() != null && e.getMessage().contains("already on latest patch set")) {
					throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						"ChangeEditAlreadyOnLatestPatchset",
						"Edit is already on latest patch set",
						null, null);
				} else {
					// Re-throw to allow all others to propagate.
					throw e;
				}
			}
			return null;
		}
		});
		
		return getChangeForUser(user, changeId, null, "full");
	}

	public Change updateChangeEdit(
			CurrentUser user,
			final String changeId,
			final EditUpdateInput editUpdateInput)
			throws Exception {

		// editUpdateInput parameter validation
		if (editUpdateInput != null) {
			// Empty strings count as absent for validation. Example: restorePath "a" with oldPath
			// "b" is rejected, and oldPath "a" without newPath is rejected; both give 400
			// InvalidChangeEditUpdateParameters.
			String errorMessage = null;
			String restorePath =
				Strings.isNullOrEmpty(editUpdateInput.getRestorePath()) ?
					null :
					editUpdateInput.getRestorePath();
			String oldPath =
				Strings.isNullOrEmpty(editUpdateInput.getOldPath()) ?
					null :
					editUpdateInput.getOldPath();
			String newPath =
				Strings.isNullOrEmpty(editUpdateInput.getNewPath()) ?
					null :
					editUpdateInput.getNewPath();
			if (restorePath != null && (oldPath != null || newPath != null)) {
				errorMessage = "If 'restorePath' is not empty then 'oldPath' and 'newPath' must be empty.";
			} else if (oldPath != null && newPath == null || newPath != null && oldPath == null) {
				errorMessage = "If either 'oldPath' or 'newPath' is not empty then both must be not empty.";
			}
			if (errorMessage != null) {
				throw new AppException(
					Response.Status.BAD_REQUEST.getStatusCode(),
					"InvalidChangeEditUpdateParameters",
					errorMessage,	null, null);
			}
		}
		Change change = getChangeForUser(user, changeId, null, "none");
		// A restore or rename is always allowed; otherwise there must not be an edit yet
		if ((editUpdateInput != null && (editUpdateInput.getRestorePath() != null || editUpdateInput.getOldPath() != null)) || change.getChangeEdit() == null) {
			manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				com.google.gerrit.reviewdb.client.Change.Id gerritChangeId =
					new com.google.gerrit.reviewdb.client.Change.Id(change.getNumber());
				// The change control is resolved by the change's numeric id, because the
				// ChangeEditModifier calls below need it.
				ChangeControl changeControl = changesProvider.get().parse(gerritChangeId).getControl();
				try (Repository repo = utilities.getRepository(change.getProject())) {
					// A restore path wins over a rename; with neither set, a new empty edit is
					// created on the current patch set.
					if (editUpdateInput != null && editUpdateInput.getRestorePath() != null) {
						editModifier.restoreFile(repo, changeControl, editUpdateInput.getRestorePath());
					} else if (editUpdateInput != null && editUpdateInput.getOldPath() != null) {
						editModifier.renameFile(repo, changeControl, editUpdateInput.getOldPath(), editUpdateInput.getNewPath());
					} else {
						editModifier.createEdit(repo, changeControl);
					}
				}
				return null;
			}
			});
			
		} else {
			// A plain edit creation while an edit already exists is refused with 400
			// ChangeEditAlreadyExists.
			throw new AppException(
				Response.Status.BAD_REQUEST.getStatusCode(),
				"ChangeEditAlreadyExists", "Edit already exists for change.",
				null, null);
		}
		
		return getChangeForUser(user, changeId, null, "full");
	}

	public Edit getChangeEdit(
		CurrentUser user,
		final String changeId,
		final boolean ignoreNotFound)
		throws Exception {

		return manager.callInScope(user, new Callable<Edit>() {
		@Override
		public Edit call() throws Exception {
			Edit edit = null;
			// The change model supplies the current patch set number that is compared with the
			// edit's base patch set below.
			final Change change = getChangeForUser(user, changeId, null, "none");
			ChangeEdit changeEdit = getChangeEdit(change, false, ignoreNotFound);
			if (changeEdit != null) {
				edit = ChangeUtilities.toEdit(changeEdit);
				// Set the current flag for base patch set for an edit
				if (edit.getBasePatchSet() != null) {
					// The base patch set is marked current when its number equals the change's
					// current patch set, which shows whether the edit is up to date.
					edit.getBasePatchSet().setCurrent(edit.getBasePatchSet().getNumber() == change.getCurrentPatchSet());
				}
			}
			return edit;
		}
		});
	}

	public void deleteChangeEdit(
			CurrentUser user,
			final String changeId)
			throws Exception {

		// This call fails if there is no change edit.
		getChangeEdit(user, changeId, false);

		manager.callInScope(user, new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			ChangeResource changeResource = getChangeResource(changeId);
			// The edit's existence was already checked by the getChangeEdit call above; only then
			// is it deleted.
			deleteChangeEdit.apply(changeResource, null);
			return null;
		}
		});
	}
	
	public void deleteChangeEditFile(
		CurrentUser user,
		final String changeId,
		final String fileName)
		throws Exception {

		Change change = getChangeForUser(user, changeId);
		
		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				com.google.gerrit.reviewdb.client.Change.Id gerritChangeId =
					new com.google.gerrit.reviewdb.client.Change.Id(change.getNumber());
				ChangeControl changeControl = changesProvider.get().parse(gerritChangeId).getControl();
				try (Repository repo = utilities.getRepository(change.getProject())) {
					// Deleting a file from the change edit goes through the change control of the
					// change's numeric id.
					editModifier.deleteFile(repo, changeControl, fileName);
				} catch (InvalidChangeOperationException e) {
					// Improve error message
					if (e.getMessage() != null && e.getMessage().contains("no changes were made")) {
						throw new AppException(
							Response.Status.NOT_FOUND.getStatusCode(),
							"FileNotFound",
							"File " + fileName + " not found or already deleted in change edit.",
							null, null);
					} else {
						// Allow all other errors to propagate as is
						throw e;
					}
				}
				return null;
			}
		});
	}
	
	public void updateChangeEditFile(
		CurrentUser user,
		final String changeId,
		final String fileName,
		final String content,
		final String encoding,
		final String canonicalWebUrl,
		final String baseUrl,
		final GitCallHandler gitCallHandler)
		throws Exception {

		Change change = getChangeForUser(user, changeId);
		
		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				com.google.gerrit.reviewdb.client.Change.Id gerritChangeId =
					new com.google.gerrit.reviewdb.client.Change.Id(change.getNumber());
				ChangeControl changeControl = changesProvider.get().parse(gerritChangeId).getControl();
				try (Repository repo = utilities.getRepository(change.getProject())) {
					String resolvedEncoding = null;
					// Without an explicit encoding, the file's encoding is read from the version
					// on the target branch. A file not found there raises AppException, which is
					// ignored, leaving the encoding null.
					if (Strings.isNullOrEmpty(encoding)) {
						try {
							// need to look up the file to determine its encoding
							FileLines fileLines =
								gitCallHandler.getFileLines(user, canonicalWebUrl, baseUrl, change.getProject(), change.getTargetBranch(), fileName, null, null, null, false, false);
							if (fileLines != null) {
								resolvedEncoding = fileLines.getEncoding();
							}
						} catch (AppException ae) {
							// ignore not found errors if the file is new
						}
					} else {
						resolvedEncoding = encoding;
					}
					// Null or empty content writes the shared empty input; otherwise the text is
					// encoded with the resolved encoding.
					RawInput rawInput = Strings.isNullOrEmpty(content) ? emptyRawInput : new EncodedRawInput(content, resolvedEncoding);
					editModifier.modifyFile(repo, changeControl, fileName, rawInput);
				} catch (UnsupportedEncodingException e) {
					throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						"UnsupportedEncoding",
						"Unsupported encoding: " + encoding,
						null, null);
				}
				return null;
			}
		});
	}
	
	// isEdit indicates whether the new message is kept in the change edit instead of being published.
	public Change editCommitMessageForUser(
		CurrentUser user,
		final String changeId,
		final boolean isEdit,
		final String message)
		throws Exception {

		// Writes the new commit message into the change edit, creating the edit if needed, and
		// publishes it unless isEdit is set. Gerrit's Change-Id footer and, for pull requests, the
		// Pull-Request-For footer are appended when the message lacks them.
		manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				Change change = getChangeForUser(user, changeId);
				ChangeResource changeResource = getChangeResource(changeId);

				// We need to ensure that the commit message
				// written to Git contains all footers in the right
				// order, including any footer matching the Change-Id.
				//
				String newCommitMessage = message;
				if (change.getDescription() != null) {
					// Get the Change-Id and Pull-Request-For footers from the
					// commit message in order to see if they should be put back
					//
					Map<String, String> messageFooters = ChangeUtilities.getFooters(message);
					String messageChangeId = messageFooters.get(FooterConstants.CHANGE_ID.getName());
					// The key of the change.getKey() is the Change-Id
					// which identifies the change in Gerrit.
					//
					String changeIdForCommitMsg = changeResource.getChange().getKey().get();
					// Footers are appended only when a footer is missing or holds a different
					// value. Example: message "Fix" for key Iab on pull request branch "feat"
					// becomes "Fix\n\nChange-Id: Iab\nPull-Request-For: feat".
					boolean appendChangeIdFooter = !changeIdForCommitMsg.equals(messageChangeId);
					// The sourceBranch is used for pull requests
					String sourceBranch = messageFooters.get("Pull-Request-For");
					boolean appendPullRequestFooter = change.isPullRequest() && !change.getSourceBranch().equals(sourceBranch);
					// And if that Change-Id isn't in the commit message
					// we append it ourselves at the end of all footers
					//
					if (appendChangeIdFooter || appendPullRequestFooter) {
						StringBuilder sb = new StringBuilder(message);
						if (appendChangeIdFooter) {
							sb.append("\n\n" + FooterConstants.CHANGE_ID.getName() + ": " + changeIdForCommitMsg);
						}
						if (appendPullRequestFooter) {
							// Without the Change-Id footer, the extra newline gives the
							// Pull-Request-For footer its own paragraph: "\n" +
							// "\nPull-Request-For: ...".
							if (!appendChangeIdFooter) {
								sb.append("\n");
							}
							sb.append("\nPull-Request-For: " + change.getSourceBranch());
						}
						newCommitMessage = sb.toString();
					}
				}

				Optional<ChangeEdit> edit = editUtil.byChange(changeResource.getChange());
				try (Repository repo =
					utilities.getRepository(change.getProject())) {
					// modifyMessage needs an edit, so one is created from the current patch set
					// when none exists.
					if (!edit.isPresent()) {
						editModifier.createEdit(repo, changeResource.getControl());
						edit = editUtil.byChange(changeResource.getChange());
					}
					try {
						editModifier.modifyMessage(repo, changeResource.getControl(), newCommitMessage);
					} catch (UnchangedCommitMessageException e) {
						throw new AppException(
							Response.Status.CONFLICT.getStatusCode(),
							"UnchangedCommitMessage",
							e.getMessage(),	null, null);
					}
					if (!isEdit) {
						// Publishing turns the edit into a new patch set; a rejection is
						// translated by the handler, and any other error propagates.
						try {
							publishChangeEdit.post(changeResource).apply(changeResource, null);
						} catch (Exception e) {
							// handle rejection by TeamForge
							handleRejectedByTeamForgeException(e);
						}
					}
					return changeId;
				}
			}
		});

		return getChangeForUser(user, changeId, null, "full");
	}

	public SuggestedReviewers getSuggestedReviewers(
			CurrentUser user,
			final String changeId,
			final String query,
			final int limit) throws Exception {

		List<SuggestedReviewer> suggestedReviewerList =
			manager.callInScope(user, new Callable<List<SuggestedReviewer>>() {
				@Override
				public List<SuggestedReviewer> call() throws Exception {
					ChangeResource changeResource = getChangeResource(changeId);
					SuggestChangeReviewers mySuggestChangeReviewers = suggestChangeReviewers.get();
					mySuggestChangeReviewers.setQuery(query);
					// The limit is passed only when positive; zero or a negative limit leaves
					// Gerrit's default in place.
					if (limit > 0) {
						mySuggestChangeReviewers.setLimit(limit);
					}
					return mySuggestChangeReviewers.apply(changeResource)
						.stream()
						.map(r -> ChangeUtilities.toSuggestedReviewer(r))
						.collect(Collectors.toList());
				}
			});

		SuggestedReviewers suggestedReviewers = new SuggestedReviewers();
		suggestedReviewers.setSuggestedReviewers(suggestedReviewerList);

		return suggestedReviewers;
	}

	public com.galroto.gerrit.repository.browser.model.Reviewers getReviewersForUser(
			CurrentUser user,
			final String changeId) throws Exception {

		List<Person> reviewerList =
			manager.callInScope(user, new Callable<List<Person>>() {
				@Override
				public List<Person> call() throws Exception {
					List<Person> result = new ArrayList<Person>();
		
					// Every reviewer recorded in the change notes, whatever their reviewer state,
					// is looked up in ReviewDb.
					ChangeNotes notes = getChangeResource(changeId).getControl().getNotes();
					for (Account.Id id : 
						approvalsUtil
							.getReviewers(db.get(), notes)
							.all()) { 
						Account account = db.get().accounts().get(id);
						// Accounts that are missing from ReviewDb are skipped rather than reported
						// with empty fields.
						if (account != null) {
							Person reviewer = new Person();
							reviewer.setId(id.toString());
							reviewer.setName(account.getFullName());
							reviewer.setUsername(account.getUserName());
							reviewer.setEmail(account.getPreferredEmail());
							result.add(reviewer);
						}
					}
					
					return result;
				}
			});

		com.galroto.gerrit.repository.browser.model.Reviewers r =
			new com.galroto.gerrit.repository.browser.model.Reviewers();
		r.setReviewers(reviewerList);

		return r;
	}

	// Throws an AppException if the reviewer cannot be added.
	// reviewer param can be an account id, e-mail, or user name.
	public com.galroto.gerrit.repository.browser.model.Reviewers addReviewerForUser(
			CurrentUser user,
			final String changeId,
			final Reviewer reviewer) throws Exception {

		List<Person> reviewerList =
			manager.callInScope(user, new Callable<List<Person>>() {
				@Override
				public List<Person> call() throws Exception {
					ChangeResource changeResource = getChangeResource(changeId);
					AddReviewerInput input = new AddReviewerInput();
					input.reviewer = reviewer.getReviewer();
					// Gerrit may return no reviewer list when the input names no valid reviewer;
					// that case becomes 400 InvalidReviewer.
					AddReviewerResult postResult = postReviewers.apply(changeResource, input);
					if (postResult.reviewers == null) {
						throw new AppException(
							Response.Status.BAD_REQUEST.getStatusCode(),
							"InvalidReviewer",
							reviewer.getReviewer() + " is not a valid reviewer for " + changeId + ".",
							null, null);
					}
					
					// Returns only the reviewers added by this call, as an unmodifiable list.
					return Collections.unmodifiableList(postResult.reviewers
						.stream()
						.map(r -> ChangeUtilities.toPerson(r))
						.collect(Collectors.toList()));
				}
			});

		com.galroto.gerrit.repository.browser.model.Reviewers r =
			new com.galroto.gerrit.repository.browser.model.Reviewers();
		r.setReviewers(reviewerList);

		return r;
	}

	public void deleteReviewerForUser(
		CurrentUser user,
		final String changeId,
		final String accountId)
		throws Exception {

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try {
					ChangeResource changeResource = getChangeResource(changeId);
					ReviewerResource reviewerResource =
						reviewers.parse(changeResource, IdString.fromDecoded(accountId));
					deleteReviewer.apply(reviewerResource, null);					
				} catch (Exception e) {
					// Improve the error message
					if (e.getMessage() != null && e.getMessage().startsWith("Not found:")) {
						throw new AppException(
							Response.Status.NOT_FOUND.getStatusCode(),
							"ReviewerNotFound",
							"Account ID " + (accountId) + " is not a reviewer for " + changeId + ".",
							null, null);
					} else {
						// Allow all other errors to pass through as-is
						throw e;
					}
				}
				return null;
			}
		});
	}

	// Draft line comments are only returned to their author.
	public LineComments getLineCommentsForUser(
			CurrentUser user,
			final String changeId,
			final String fileName,
			final String patchSet,
			final Integer parent)
			throws Exception {

		// Lists line comments of one patch set, or of every patch set when patchSet is "all".
		// Results can be narrowed by file and parent. Drafts of other users are always left out.
		List<LineComment> lineCommentList =
			manager.callInScope(user, new Callable<List<LineComment>>() {
				@Override
				public List<LineComment> call() throws Exception {
					ChangeResource changeResource = getChangeResource(changeId);
					List<LineComment> filteredLineComments = new ArrayList<LineComment>();
					List<com.google.gerrit.reviewdb.client.PatchSet.Id> patchSetIds = new ArrayList<com.google.gerrit.reviewdb.client.PatchSet.Id>();
					// "all" expands to patch set numbers 1 through the current one; each goes
					// through getPatchSetId, which reloads the change once per number.
					if ("all".equals(patchSet)) {
						com.google.gerrit.reviewdb.client.PatchSet.Id currentPsId =
							changeResource.getChange().currentPatchSetId();
						if (currentPsId != null && currentPsId.get() > 0) {
							for (int i = 1; i <= currentPsId.get(); i++) {
								com.google.gerrit.reviewdb.client.PatchSet.Id psId
									= getPatchSetId(user, changeId, String.valueOf(i));									
								patchSetIds.add(psId);
							}
 						}
					} else {
						// A null patch set uses the current one; any other value must be numeric.
						com.google.gerrit.reviewdb.client.PatchSet.Id psId =
							patchSet == null
								? changeResource.getChange().currentPatchSetId()
								: getPatchSetId(user, changeId, patchSet);
						patchSetIds.add(psId);
					}
					
					for (com.google.gerrit.reviewdb.client.PatchSet.Id psId : patchSetIds) {
						// The drafts of the whole change, across all patch sets, decide which
						// comments are marked DRAFT; they are reloaded for every patch set in the
						// loop.
						List<Comment> draftComments =
							patchLineCommentsUtil.draftByChange(db.get(), changeResource.getNotes());
						List<String> draftCommentIds = new ArrayList<String>();
						for (Comment comment : draftComments) {
							draftCommentIds.add(comment.key.uuid);
						}
						
						List<Comment> patchLineComments =
							patchLineCommentsUtil.byPatchSet(db.get(), changeResource.getNotes(), psId);
						
						List<LineComment> lineComments =
							patchLineComments.stream().map(TO_LINE_COMMENT).collect(Collectors.toList());
						
						for (LineComment lineComment : lineComments) {
							lineComment.setStatus(draftCommentIds.contains(lineComment.getId()) ? "DRAFT" : "PUBLISHED");
							// Filters: the file must match when a name is given; a comment with no
							// parent, or a null parent filter, always passes. A draft is kept only
							// when the author's username equals the requesting user's.
							if (((Strings.isNullOrEmpty(fileName) || lineComment.getFilename().equals(fileName)) &&
								 (parent == null || lineComment.getParent() == null || lineComment.getParent().equals(parent)) &&
								 (lineComment.isPublished() || Objects.equals(lineComment.getAuthor().getUsername(), user.getUserName())))) {
		
								filteredLineComments.add(lineComment);
							}
						}
					}
					
					return filteredLineComments;
				}
			});

		LineComments lineComments = new LineComments();
		lineComments.setLineComments(lineCommentList);

		return lineComments;
	}

	public LineComments addLineCommentsForUser(
			CurrentUser user,
			final String changeId,
			final String patchSetOrRevision,
			final LineCommentsPostEntity lineComments,
			final boolean draft)
			throws Exception {
		
		LineComments newLineComments = new LineComments();
		newLineComments.setLineComments(new ArrayList<LineComment>());

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The change is loaded with the requested patch set selected; its change-set sha
				// becomes the revision of the patch set the comments are attached to.
				Change change = getChangeForUser(user, changeId, patchSetOrRevision, "none");
				// Single-parent status is combined with the pull-request flag below to decide
				// whether a parent number is kept.
				final boolean singleParent = change.getParents().size() == 1;
				
				ChangeResource changeResource = getChangeResource(changeId);
				com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
					new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getPatchSet());
				com.google.gerrit.reviewdb.client.PatchSet patchSet =
					new com.google.gerrit.reviewdb.client.PatchSet(patchSetId);
				patchSet.setRevision(new RevId(change.getShas().getChangeSet()));
				RevisionResource revisionResource = new RevisionResource(changeResource, patchSet);
				List<DraftInput> draftInputList =
					lineComments.getLineComments().stream().map(TO_DRAFT_INPUT).collect(Collectors.toList());
				Map<String, List<ReviewInput.CommentInput>> commentInputMap = draft ? null : new HashMap<String, List<ReviewInput.CommentInput>>();
				Person author = getCurrentPerson(user);
				// Each comment is created as a draft first; the model returned for it carries
				// Gerrit's new id, the update time and the requesting user as author.
				for (int i = 0; i < draftInputList.size(); i++) {
					DraftInput draftInput = draftInputList.get(i);
					// Single-parent commits of non pull requests get no parent number.
					if (singleParent && !change.isPullRequest()) {
						draftInput.parent = null;
					}
					draftInput.patchSet = patchSet.getPatchSetId();
					com.google.gerrit.extensions.restapi.Response<CommentInfo> response =
						createDraftComment.apply(revisionResource, draftInput);
					LineComment lineComment =
						new LineComment(lineComments.getLineComments().get(i));
					lineComment.setPatchSet(patchSet.getPatchSetId());
					lineComment.setId(response.value().id);
					lineComment.setAuthor(author);
					lineComment.setDate(ChangeUtilities.getUtcDateString(response.value().updated));
					// The reported status follows the draft flag, since non-draft comments are
					// published right after the loop.
					lineComment.setStatus(draft ? "DRAFT" : "PUBLISHED");
					newLineComments.getLineComments().add(lineComment);
					if (!draft) {
						List<ReviewInput.CommentInput> commentInputList = commentInputMap.get(draftInput.path);
						if (commentInputList == null) {
							commentInputList = new ArrayList<ReviewInput.CommentInput>();
							commentInputMap.put(draftInput.path, commentInputList);
						}
						CommentInfo commentInfo = response.value();
						commentInfo.parent = draftInput.parent;
						commentInfo.patchSet = draftInput.patchSet;
						commentInfo.side = draftInput.side;
						commentInputList.add(TO_COMMENT_INPUT.apply(commentInfo));
					}
				}
				
				if (!draft) {
					// Publishing uses PUBLISH for the selected patch set, which releases all of
					// the user's drafts on that patch set, not only those added here.
					publishForUser(user, changeId, change.getPatchSet().toString(), null);
				}
				
				// add reviewers for mentions that appear in comments
				for (LineCommentPostEntity lineComment : lineComments.getLineComments()) {
					addReviewersFromMentions(user, change, lineComment.getMessage());
				}

				return null;
			}
		});

		return newLineComments;
	}

	public LineComment changeLineCommentForUser(
			CurrentUser user,
			final String changeId,
			final String patchSet,
			final LineCommentPutEntity lineComment)
			throws Exception {

		return manager.callInScope(user, new Callable<LineComment>() {
			@Override
			public LineComment call() throws Exception {
				// The draft is found by comment uuid, file and patch set; a missing one gives 404
				// CommentNotFound before any update.
				DraftCommentResource draftCommentResource =
					getDraftCommentResource(user, changeId, patchSet, lineComment.getFilename(), lineComment.getId());
				DraftInput draftInput = TO_DRAFT_INPUT.apply(lineComment);
				com.google.gerrit.extensions.restapi.Response<CommentInfo> response =
					putDraftComment.apply(draftCommentResource, draftInput);
				LineComment newLineComment = new LineComment(lineComment);
				newLineComment.setDate(ChangeUtilities.getUtcDateString(response.value().updated));
				// Missing status and author in the returned model default to DRAFT and to the
				// requesting user.
				if (Strings.isNullOrEmpty(newLineComment.getStatus())) {
					newLineComment.setStatus("DRAFT");
				}
				if (newLineComment.getAuthor() == null) {
					newLineComment.setAuthor(getCurrentPerson(user));
				}
				
				return newLineComment;
			}
		});
	}

	public void deleteLineCommentForUser(
			CurrentUser user,
			final String changeId,
			final String patchSet,
			final String filename,
			final String commentId)
			throws Exception {

		manager.callInScope(user, new Callable<Void>() {
		@Override
		public Void call() throws Exception {

			// The draft is resolved first, so deleting an unknown comment gives 404
			// CommentNotFound.
			DraftCommentResource draftCommentResource =
				getDraftCommentResource(user, changeId, patchSet, filename, commentId);
			deleteDraftComment.apply(draftCommentResource, null);
			
			return null;
		}
		});
	}

	// Delete all draft comments for the specified change and patch set.
	public void deleteLineCommentsForUser(
		CurrentUser user,
		final String changeId,
		final String patchSet)
		throws Exception {

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Reuses getLineCommentsForUser without file or parent filters. That call returns
				// only published comments and the user's own drafts, so only the user's drafts are
				// deleted here.
				LineComments lineComments = getLineCommentsForUser(user, changeId, null, patchSet, null);
				for (LineComment lineComment : lineComments.getLineComments()) {
					if (!lineComment.isPublished()) {
						DraftCommentResource draftCommentResource =
							getDraftCommentResource(user, changeId, Integer.toString(lineComment.getPatchSet()), lineComment.getFilename(), lineComment.getId());
						deleteDraftComment.apply(draftCommentResource, null);
					}
				}
				return null;
			}
		});
	}

	public DiffLines getDiff(
			final CurrentUser user,
			final String changeId,
			final boolean edit,
			final Integer patchSet,
			final boolean edit2,
			final Integer patchSet2,
			final String filePath,
			final String diffType,
			final String diffContextLines,
			final int defaultDiffContextLines,
			final String ignoreWhitespace)
			throws Exception {

		com.google.gerrit.extensions.restapi.Response<DiffInfo> response =
			manager.callInScope(user, new Callable<com.google.gerrit.extensions.restapi.Response<DiffInfo>>() {
				@Override
				public com.google.gerrit.extensions.restapi.Response<DiffInfo> call() throws Exception {
					// Builds a Gerrit diff for one file. The revision side is a patch set or the
					// change edit, and the base is the edit, another patch set or the first
					// parent. Whitespace handling is applied, then the result is converted into
					// model diff lines.
					ChangeResource changeResource = getChangeResource(changeId);
					
					RevisionResource revisionResource;

					Optional<ChangeEdit> changeEdit = null;
					
					// The edit is loaded only when either side asks for it; otherwise changeEdit
					// stays null and both edit checks below short-circuit.
					if (edit || edit2) {
						changeEdit = editUtil.byChange(changeResource.getChange());
					}
					
					// The edit is exposed as patch set number 0 with the edit commit as its
					// revision. With edit requested but no edit present, the selected or current
					// patch set is used instead.
					if (edit && changeEdit != null && changeEdit.isPresent()) {
						com.google.gerrit.reviewdb.client.PatchSet ps = new com.google.gerrit.reviewdb.client.PatchSet(new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getId(), 0));
						ps.setRevision(changeEdit.get().getRevision());
						revisionResource = new RevisionResource(changeResource, ps, changeEdit);
					} else {
						com.google.gerrit.reviewdb.client.PatchSet.Id psId =
							patchSet == null ? changeResource.getChange().currentPatchSetId() : getPatchSetId(user, changeId, patchSet.toString());
						com.google.gerrit.reviewdb.client.PatchSet ps = new com.google.gerrit.reviewdb.client.PatchSet(psId);
						revisionResource = new RevisionResource(changeResource, ps);
					}

					// A null or empty path diffs the commit message, using Gerrit's special
					// /COMMIT_MSG path.
					String path = Strings.isNullOrEmpty(filePath) ? "/COMMIT_MSG" : filePath;
					FileResource fileResource = new FileResource(revisionResource, path);
					GetDiff diff;
					// The base is, in order: the edit commit, the given second patch set, or
					// parent 1 of the revision. Intraline highlighting is turned on in all three
					// cases.
					if (edit2 && changeEdit.isPresent()) {
						diff = getDiff.get().setBase(changeEdit.get().getEditCommit().getName()).setIntraline(true);
					} else if (patchSet2 !=null ) {
						com.google.gerrit.reviewdb.client.PatchSet.Id psId = getPatchSetId(user, changeId, patchSet2.toString());

						diff = getDiff.get().setBase(psId.getId()).setIntraline(true);
					} else {
						diff = getDiff.get().setParent(1).setIntraline(true);
					}
					
					
					// null and "none" compare all whitespace, "trailing" ignores trailing
					// whitespace and "all" ignores all of it; any other value throws
					// InvalidParameterException.
					if (ignoreWhitespace != null && !"none".equals(ignoreWhitespace)) {
						if ("trailing".equals(ignoreWhitespace)) {
							diff = diff.setWhitespace(DiffPreferencesInfo.Whitespace.IGNORE_TRAILING);
						} else if ("all".equals(ignoreWhitespace)) {
							diff = diff.setWhitespace(DiffPreferencesInfo.Whitespace.IGNORE_ALL);
						} else {
							throw new InvalidParameterException("ignore_whitespace must be 'none', 'all' or 'trailing'.");
						}
					}else {
						diff = diff.setWhitespace(DiffPreferencesInfo.Whitespace.IGNORE_NONE);
					}
					
					
					return diff.apply(fileResource);
				}
			});

		DiffInfo diffInfo = response.value();

		DiffLines diffLines = new DiffLines();
		diffLines.setFilename(filePath);
		// Only an explicit "/COMMIT_MSG" path gets "-1" context lines; a null path still uses the
		// requested context even though the commit message was diffed.
		String contextLines = "/COMMIT_MSG".equals(filePath) ? "-1" : diffContextLines;
		List<DiffLine> diffLineList =
			// need to pass in whitespaces status so that diff highlight can be applied
			// accordingly. 
			diffUtilities.getDiff(
				contextLines, defaultDiffContextLines,
				"sidebyside".equals(diffType), diffInfo, ignoreWhitespace);
		// If the list consists of only one diff, then ensure that it is not the special 'gap'
		// message.
		if (diffLineList != null && diffLineList.size() == 1 &&
			diffLineList.get(0).getKind().equals("gap")) {
			diffLineList.clear();
		}
		diffLines.setDiffLines(diffLineList);

		return diffLines;
	}

	public Votes getVotesForUser(
			CurrentUser user,
			String changeId)
			throws Exception {
		return getVotesForUser(user, changeId, null);
	}
	
	public Votes getVotesForUser(
			CurrentUser user,
			final String changeId,
			final String patchSet)
			throws Exception {

		// Filled inside the scoped callable; it sums vote values per label across voters.
		Map<String, VoteSummary> voteTotalMap = new HashMap<String, VoteSummary>();

		List<Vote> voteList =
			manager.callInScope(user, new Callable<List<Vote>>() {
				@Override
				public List<Vote> call() throws Exception {
					List<Vote> result = new ArrayList<Vote>();
		
					ChangeResource changeResource = getChangeResource(changeId);
					com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
						Strings.isNullOrEmpty(patchSet) ?
							changeResource.getChange().currentPatchSetId() :
							getPatchSetId(user, changeId, patchSet);
					// Approvals come from the current patch set or from the numbered one.
					Iterable<PatchSetApproval> patchSetApprovals =
						approvalsUtil.byPatchSet(db.get(), changeResource.getControl(), patchSetId);
					for (PatchSetApproval patchSetApproval : patchSetApprovals) {
						Vote vote = new Vote();
						Person voter = new Person();
						Account account = db.get().accounts().get(patchSetApproval.getAccountId());
						// A voter whose account is missing in ReviewDb still gets a vote, with
						// only its date set.
						if (account != null) {
							voter.setName(account.getFullName());
							voter.setUsername(account.getUserName());
							voter.setEmail(account.getPreferredEmail());
						}
						voter.setDate(ChangeUtilities.getUtcDateString(patchSetApproval.getGranted()));
						vote.setVoter(voter);
						vote.setCategory(patchSetApproval.getLabel());
						vote.setValue(patchSetApproval.getValue());
						result.add(vote);
						VoteSummary voteTotal = voteTotalMap.get(vote.getCategory());
						if (voteTotal == null) {
							voteTotal = new VoteSummary();
							voteTotal.setCategory(vote.getCategory());
							voteTotalMap.put(vote.getCategory(), voteTotal);
						}
						// Totals add up the raw values; for example, Code-Review +2 and -1 give
						// +1. The totals list follows HashMap order, which is unspecified.
						voteTotal.setValue(voteTotal.getValue() + vote.getValue());
					}
	
					return result;
				}
			});

		Votes votes = new Votes();
		votes.setVotes(voteList);

		votes.setVoteTotals(new ArrayList<VoteSummary>(voteTotalMap.values()));

		return votes;
	}

	public Votes addVotesForUser(
			CurrentUser user,
			 final String changeId,
			 final String patchSet,
			 final VotesPostEntity votes)
			throws Exception {

		// Anonymous users cannot vote.
		if (!(user instanceof IdentifiedUser)) {
			throw new NotSignedInException();
		}

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				final Change change = getChangeForUser(user, changeId);
				
				ChangeResource changeResource = getChangeResource(changeId);
				com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
					Strings.isNullOrEmpty(patchSet) ?
						changeResource.getChange().currentPatchSetId() :
						getPatchSetId(user, change.getChangeId(), patchSet);
				RevisionResource revisionResource =
					revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
	
				ReviewInput input = new ReviewInput();
				Map<String, Short> approvals = new HashMap<String, Short>();
				// Votes are keyed by label, so a repeated label keeps the value of its last entry.
				for (VotePostEntity vote : votes.getVotes()) {
					approvals.put(vote.getCategory(), vote.getValue());
				}
				input.labels = approvals;
				input.message = votes.getMessage();
				// KEEP prevents casting votes from publishing the user's drafts.
				input.drafts = ReviewInput.DraftHandling.KEEP;
				review.get().apply(revisionResource, input);

				return null;
			}
		});
		
		// Returns the votes of the same patch set, or of the current one when none was named.
		return getVotesForUser(user, changeId, patchSet);
	}

	// Publishes the draft comments of the given revision, or of all revisions if revision is "all".
	public void publishForUser(
			CurrentUser user,
			 final String changeId,
			 final String revision,
			 final String message)
			throws Exception {

		// Anonymous users cannot publish.
		if (!(user instanceof IdentifiedUser)) {
			throw new NotSignedInException();
		}

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				boolean allRevisions = "all".equals(revision);
				// For "all" the change is loaded without a selected patch set. Otherwise the
				// revision must be a known patch set number, or the lookup fails with 404.
				Change change = getChangeForUser(user, changeId, allRevisions ? null : revision, "none");
				ChangeResource changeResource = getChangeResource(changeId);
				com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
					new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getPatchSet());
				RevisionResource revisionResource =
					revisions.parse(changeResource, IdString.fromDecoded(patchSetId.getId()));
				ReviewInput input = new ReviewInput();
				input.message = message;
				// PUBLISH releases drafts of the selected revision only; PUBLISH_ALL_REVISIONS
				// releases every draft of the user on the change.
				input.drafts = allRevisions ? ReviewInput.DraftHandling.PUBLISH_ALL_REVISIONS : ReviewInput.DraftHandling.PUBLISH;
				review.get().apply(revisionResource, input);
				return null;
			}
		});
	}

	/**
	 * Reads from the account cache rather than ReviewDb; returns null when the cache has no state
	 * or no account for the id.
	 */
	public Person getPerson(Account.Id accountId) {
		Person person = null;
		AccountState accountState = accountCache.get(accountId);
		if (accountState != null) {
			Account account = accountState.getAccount();
			if (account != null) {
				person = new Person();
				person.setName(account.getFullName());
				person.setUsername(account.getUserName());
				person.setEmail(account.getPreferredEmail());
			}
		}
		return person;
	}

	/**
	 * Lists the change's files from Gerrit's patch-list cache, comparing the change set (or the
	 * shown edit) against diffBase. Only entries inside the start and limit window get binary and
	 * LFS details.
	 */
	@SuppressWarnings("resource")
	public Files getFiles(CurrentUser user, final Change change, final String diffBase, final int start, final int limit, final String mode)
			throws Exception {

		final Files files = new Files();

		manager.callInScope(user, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
		
				ObjectId changeSet;
				// The edit commit is listed only when an edit exists and showing it was requested;
				// otherwise the change-set commit is used.
				if (change.getChangeEdit() != null && Boolean.TRUE.equals(change.getShowChangeEdit())) {
					changeSet = ObjectId.fromString(change.getChangeEdit().getEditCommit());
				} else {
					changeSet = ObjectId.fromString(change.getShas().getChangeSet());
				}
				ObjectId baseChangeSet = diffBase == null ? null : ObjectId.fromString(diffBase);
		
				// Whitespace is never ignored here, so the file list and counts do not depend on
				// the diff view's whitespace setting.
				PatchListKey key = new PatchListKey(baseChangeSet, changeSet, DiffPreferencesInfo.Whitespace.IGNORE_NONE);
				PatchList patchList = patchListCache.get(key, new Project.NameKey(change.getProject()));
			
				List<File> fileList = new ArrayList<File>();
		
				try (Repository repository = utilities.getRepository(change.getProject())) {
					try (RevWalk revWalk = new RevWalk(repository)) {
						RevCommit revCommit = revWalk.parseCommit(changeSet);
					
						List<PatchListEntry> patches = patchList.getPatches();
						int includedFiles = 0;
						boolean minimalMode = "minimal".equals(mode);
						for (int i = 0; i < patches.size(); i++) {
							PatchListEntry entry = patches.get(i);
							
							// skip special entries starting with "/" other than /COMMIT_MSG
							if (entry.getNewName().startsWith("/") && !"/COMMIT_MSG".equals(entry.getNewName())) {
								continue;
							}
							File file = TO_FILE.apply(entry);
							// Minimal mode skips the per-file details for every file, while still
							// listing all of them.
							if (!minimalMode && i >= start && (limit == -1 || includedFiles < limit)) {
								includedFiles++;
								boolean binary = entry.getPatchType().equals(Patch.PatchType.BINARY);
								if (binary) {
									// binary file
									file.setBinary(true);
								} else {
									// text file, determine lfs status
									try (TreeWalk treeWalk = TreeWalk.forPath(repository, file.getFilename(), revCommit.getTree())) {
										// TreeWalk.forPath returns null when the path is missing
										// from the commit's tree, as for a deleted file; such
										// files get no LFS check.
										if (treeWalk != null) {
											// Get lfs pointer, if one exists
											file.setLfs(utilities.getLfs(repository, revCommit.getTree(), treeWalk));
										}
									}
								}
							}
							// all files are listed; only those in the page get binary and lfs details
							fileList.add(file);
						}
					}
				}
		
				files.setFiles(fileList);
				// Insertions and deletions come from the whole patch list, whatever the page or
				// mode.
				files.setInsertions(patchList.getInsertions());
				files.setDeletions(patchList.getDeletions());
		
				return null;
			}
		});
		
		return files;
	}
	
	private void validateDraftChange(
		CurrentUser user,
		String changeId)
		throws Exception {
		Change change = getChangeForUser(user, changeId);
		// Compares the model's status string with "DRAFT"; any other status gives 400
		// InvalidStatus.
		if (!ChangeStatus.DRAFT.name().equals(change.getStatus())) {
			throw new AppException(
				Response.Status.BAD_REQUEST.getStatusCode(),
				"InvalidStatus", "Change status is not DRAFT.",
				null, null);
		}
	}
	
	private ChangeResource getChangeResource(String changeId)
		throws Exception {
		// IdString.fromUrl URL-decodes the id before Gerrit parses it, so percent-encoded ids from
		// request paths are accepted.
		return changesProvider.get().parse(TopLevelResource.INSTANCE, IdString.fromUrl(changeId));
	}

	// If boolean 'createIfNecessary' is true, then do create a change edit, otherwise don't create.
	// When createIfNecessary is false, return null if 'ignoreNotFound' is true otherwise throw exception.
	private ChangeEdit getChangeEdit(Change change, boolean createIfNecessary, boolean ignoreNotFound)
			throws Exception {
		
		// Returns the existing edit when there is one. Otherwise it either creates one, returns
		// null, or throws 404 ChangeEditNotFound, depending on the two flags.
		ChangeResource changeResource = getChangeResource(change.getChangeId());
		Optional<ChangeEdit> changeEdit = editUtil.byChange(changeResource.getChange());
		if (changeEdit.isPresent()) {
			return changeEdit.get();
		} else if (createIfNecessary) {
			com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
				new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getPatchSet());
			com.google.gerrit.reviewdb.client.PatchSet patchSet =
				new com.google.gerrit.reviewdb.client.PatchSet(patchSetId);
			patchSet.setRevision(new RevId(change.getShas().getChangeSet()));
			try (Repository repo = utilities.getRepository(change.getProject())) {
				editModifier.createEdit(repo, changeResource.getControl());	
			}
			// The edit is read back after creation, because createEdit itself returns nothing
			// here.
			return editUtil.byChange(changeResource.getChange()).get();
		} else if (ignoreNotFound) {
			return null;
		} else {
			throw new AppException(
				Response.Status.NOT_FOUND.getStatusCode(),
				"ChangeEditNotFound",
				"Change edit not found for " + change.getChangeId(),
				null, null);
		}
	}

	/**
	 * Builds the current patch set's revision directly, using the change-set sha as its revision,
	 * without going through Revisions.parse.
	 */
	private RevisionResource getRevisionResource(Change change) throws Exception {
			ChangeResource changeResource = getChangeResource(change.getChangeId());
			com.google.gerrit.reviewdb.client.PatchSet.Id patchSetId =
				new com.google.gerrit.reviewdb.client.PatchSet.Id(changeResource.getChange().getId(), change.getCurrentPatchSet());
			com.google.gerrit.reviewdb.client.PatchSet patchSet =
				new com.google.gerrit.reviewdb.client.PatchSet(patchSetId);
			patchSet.setRevision(new RevId(change.getShas().getChangeSet()));
			RevisionResource revisionResource = new RevisionResource(changeResource, patchSet);
		
		return revisionResource;
	}
	
	private Change getMinimalChange(
			CurrentUser user,
			String changeId)
			throws Exception {

		return getChangeForUser(user, changeId, null, "none", "minimal", false);
	}
	
	private com.google.gerrit.reviewdb.client.PatchSet.Id getPatchSetId(CurrentUser user, String changeId, String patchSet)
		throws Exception {

		int patchSetNumber;
		try {
			// A non-numeric patch set gives 400 InvalidNumeric, with the parse error attached.
			patchSetNumber = Integer.parseInt(patchSet);
		} catch (NumberFormatException e) {
			throw new AppException(
				Response.Status.BAD_REQUEST.getStatusCode(),
				"InvalidNumeric",
				"Invalid patch_set: " + patchSet,
				e.getMessage(), null);
		}

		// The change is loaded only for its numeric id; the patch set number itself is not checked
		// against the change.
		Change change = getChangeForUser(user, changeId);

		return new com.google.gerrit.reviewdb.client.PatchSet.Id(
			new com.google.gerrit.reviewdb.client.Change.Id(change.getNumber()),
			patchSetNumber);
	}
	
	/**
	 * Allocates a new numeric change id, owned by the current user on the destination branch. The
	 * change is inserted with GERRIT commit validation in one BatchUpdate, and the id built by the
	 * converter is returned.
	 */
	private String createNewChange(Repository git, RevWalk revWalk, com.google.gerrit.reviewdb.client.Change.Key changeKey, Project.NameKey project, Ref destRef, RevCommit mergeCommit, IdentifiedUser identifiedUser)
		throws OrmException, UpdateException, RestApiException {

		com.google.gerrit.reviewdb.client.Change gerritChange;
		Timestamp now = TimeUtil.nowTs();
		gerritChange = new com.google.gerrit.reviewdb.client.Change(changeKey,
				new com.google.gerrit.reviewdb.client.Change.Id(sequences.get().nextChangeId()),
				identifiedUser.getAccountId(),
				new Branch.NameKey(project, destRef.getName()),
				now);

		ChangeInserter ins =
			changeInserterFactory
				.create(gerritChange.getId(), mergeCommit, destRef.getName())
				.setValidatePolicy(CommitValidators.Policy.GERRIT);

		try (
			ObjectInserter oi = git.newObjectInserter()) {
			// The BatchUpdate reuses the caller's repository and RevWalk, so the merge commit
			// parsed there is visible to the insert.
			try (BatchUpdate bu = updateFactory.create(db.get(), gerritChange.getProject(), identifiedUser, now)) {
				bu.setRepository(git, revWalk, oi);
				bu.insertChange(ins);
				bu.execute();
			}
		}
		
		return toUniqueChangeId.getChangeId(gerritChange);
	}
	
	private void createNewPatchSet(Repository git, RevWalk revWalk, RevCommit mergeCommit, Change change)
		throws OrmException, IOException, UpdateException, RestApiException {
		com.google.gerrit.reviewdb.client.Change.Id id =
			com.google.gerrit.reviewdb.client.Change.Id.parse(Integer.toString(change.getNumber()));

		// The change is read from ReviewDb by its number; ChangeUtil then picks the next patch set
		// id after the current one.
		com.google.gerrit.reviewdb.client.Change gerritChange = db.get().changes().get(id);
		ChangeControl ctl = changesProvider.get().parse(gerritChange.getId()).getControl();
		com.google.gerrit.reviewdb.client.PatchSet.Id psId = ChangeUtil.nextPatchSetId(git, gerritChange.currentPatchSetId());

		PatchSetInserter patchSetInserter =
			patchSetInserterFactory
				.create(ctl, psId, mergeCommit);

		// The patch set message uses the number chosen by the inserter; for example, "Patch Set 4
		// created".
		StringBuilder message = new StringBuilder("Patch Set ").append(patchSetInserter.getPatchSetId().get()).append(" created");

		try (ObjectInserter oi = git.newObjectInserter()) {
			try (BatchUpdate bu = updateFactory.create(db.get(), gerritChange.getProject(), ctl.getUser(), TimeUtil.nowTs())) {
				bu.setRepository(git, revWalk, oi);
				bu.addOp(gerritChange.getId(), patchSetInserter.setMessage(message.toString()));
				bu.execute();
			}
		}
	}
	
	private DraftCommentResource getDraftCommentResource(
		CurrentUser user,
		String changeId,
		String patchSetId,
		String filename,
		String commentId)
		throws Exception, OrmException, AppException {
		
		// The change is loaded with the patch set selected, so its change-set sha becomes the
		// revision of the resource. A null patch set uses the current one.
		Change change = getChangeForUser(user, changeId, patchSetId, "none");
		ChangeResource changeResource = getChangeResource(changeId);
		com.google.gerrit.reviewdb.client.PatchSet.Id psId =
			patchSetId == null ? changeResource.getChange().currentPatchSetId() : getPatchSetId(user, changeId, patchSetId);
		com.google.gerrit.reviewdb.client.PatchSet patchSet = new com.google.gerrit.reviewdb.client.PatchSet(psId);
		patchSet.setRevision(new RevId(change.getShas().getChangeSet()));
		RevisionResource revisionResource = new RevisionResource(changeResource, patchSet);
		Comment.Key key = new Comment.Key(commentId, filename, patchSet.getPatchSetId());
		Optional<Comment> patchLineComment = patchLineCommentsUtil.get(db.get(), changeResource.getNotes(), key);
		// A comment that is not found under this uuid, file and patch set gives 404
		// CommentNotFound.
		if (!patchLineComment.isPresent()) {
			throw new AppException(
				Response.Status.NOT_FOUND.getStatusCode(),
				"CommentNotFound", commentId + " not found", null, null);
		}
		DraftCommentResource draftCommentResource =
			new DraftCommentResource(revisionResource, patchLineComment.get());

		return draftCommentResource;
	}

	private void handleRejectedByTeamForgeException(Exception e) throws Exception {
		Throwable rejectedException = null;
		// Only the exception and its direct cause are checked; a marker nested deeper in the cause
		// chain is not found.
		if (e.getMessage() != null && e.getMessage().contains(REJECTED_BY_TEAMFORGE)) {
			rejectedException = e;
		} else if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains(REJECTED_BY_TEAMFORGE)) {
			rejectedException = e.getCause();
		} 
		// Always throws: 400 RejectedByTeamForge with the matching message when the marker is
		// found, otherwise the original exception.
		if (rejectedException != null) {
			throw new AppException(
				Response.Status.BAD_REQUEST.getStatusCode(),
				"RejectedByTeamForge",
				rejectedException.getMessage(), null, null);
		} else {
			// Re-throw to allow all others to propagate.
			throw e;
		}
	}
	
	@SuppressWarnings("restriction")
	private void addReviewersFromMentions(CurrentUser user, Change change, String message) {
		// Each mention is first tried as a plain reviewer (account id, e-mail or user name).
		List<String> mentions = ChangeUtilities.getMentions(message);
		if (!mentions.isEmpty()) {
			for (String mention : mentions) {
				Reviewer reviewer = new Reviewer();
				reviewer.setReviewer(mention);
				try {
					addReviewerForUser(user, change.getChangeId(), reviewer);
				} catch (Exception e) {
					// When that fails, a team-id mention is retried in the three-part form the
					// format string builds from its prefix, the project's id and the mention.
					// Every error is swallowed, so a bad mention never fails the surrounding call.
					try {
						// Check for team id
						Matcher m = TEAM_ID.matcher(mention);
						if (m.matches()) {
							TeamForgeProject tfProject = projectUtilities.getTeamForgeProject(change.getProject());
							if (tfProject != null && !Strings.isNullOrEmpty(tfProject.getId())) {
								reviewer.setReviewer(String.format("teamforge:%s:%s", tfProject.getId(), mention));
								addReviewerForUser(user, change.getChangeId(), reviewer);
							}
						}
					} catch (Exception e1) {
					}
				}
			}
		}
	}
	
	// Returns the current user's identity, e.g. as the author of comments.
	private Person getCurrentPerson(CurrentUser user) throws OrmException {	
		// Identified users get their name and their preferred e-mail from ReviewDb; others get the
		// configured anonymous name and no e-mail.
		Person author = new Person();
		author.setUsername(user.getUserName());
		if (user.isIdentifiedUser()) {
			author.setName(user.asIdentifiedUser().getName());
			Account account = db.get().accounts().get(user.getAccountId());
			author.setEmail(account.getPreferredEmail());
		} else {
			author.setName(anonymousNameProvider.get());
		}
		return author;
	}
}
