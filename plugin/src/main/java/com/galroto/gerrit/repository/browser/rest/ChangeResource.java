/*
 * Serves review changes and pull requests as JSON under /2/changes, covering listing, detail,
 * files, commits, diffs, line comments, reviewers, votes, change edits, and the abandon, restore,
 * revert, rebase, merge and cherry-pick actions. Most endpoints check their input, then delegate
 * to the injected ChangeHandler. Most endpoints that return a Change then run setChangeDetail,
 * which adds conflict and rebase flags, the change edit, related changes, branch SHAs and file
 * statistics, and for pull requests the commit list and optional hidden files. Git reads go
 * through GitCallHandler, and helpers derive pull request state from the branch heads and the
 * change set's merge commit. All fields are final and set once in the constructor; the per-change
 * lock map serializes rebases of one change.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.DiffUtilities;
import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.annotations.DefaultDiffContextLines;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.ChangeDiff;
import com.galroto.gerrit.repository.browser.model.Changes;
import com.galroto.gerrit.repository.browser.model.CherryPickChange;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.Commits;
import com.galroto.gerrit.repository.browser.model.CreateChangeInput;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.Edit;
import com.galroto.gerrit.repository.browser.model.EditUpdateInput;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.GitObject;
import com.galroto.gerrit.repository.browser.model.HiddenFile;
import com.galroto.gerrit.repository.browser.model.LineComment;
import com.galroto.gerrit.repository.browser.model.LineCommentPutEntity;
import com.galroto.gerrit.repository.browser.model.LineComments;
import com.galroto.gerrit.repository.browser.model.LineCommentsPostEntity;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Links;
import com.galroto.gerrit.repository.browser.model.MergeChange;
import com.galroto.gerrit.repository.browser.model.Message;
import com.galroto.gerrit.repository.browser.model.PatchSet;
import com.galroto.gerrit.repository.browser.model.Reviewer;
import com.galroto.gerrit.repository.browser.model.Reviewers;
import com.galroto.gerrit.repository.browser.model.Shas;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewers;
import com.galroto.gerrit.repository.browser.model.Topic;
import com.galroto.gerrit.repository.browser.model.Votes;
import com.galroto.gerrit.repository.browser.model.VotesPostEntity;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.change.Abandon;
import com.google.gerrit.server.change.Restore;
import com.google.gerrit.server.change.Revert;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RevisionSyntaxException;

/**
 * Swagger metadata plus the JAX-RS root path. Because the class is a Guice singleton, one instance
 * answers every request, possibly at the same time. Per-request values therefore travel only as
 * method arguments, and the fields hold only injected collaborators and values fixed in the
 * constructor.
 */
@Api(value = "Changes", produces = "application/json", consumes = "application/json")
@Path(ChangeResource.PATH)
@Singleton
public class ChangeResource {

  public static final String PARAM_GERRIT_PROJECT = "gerrit_project";
  public static final String PARAM_TEAMFORGE_PROJECT = "teamforge_project";
  public static final String PARAM_STATUS = "status";
  public static final String PARAM_SOURCE_BRANCH = "source_branch";
  public static final String PARAM_TARGET_BRANCH = "target_branch";
  public static final String PARAM_PULL_REQUESTS_ONLY = "pull_requests_only";
  public static final String PARAM_INCLUDE_HIDDEN_FILES = "include_hidden_files";
  public static final String PARAM_INCLUDE_MESSAGES = "include_messages";
  public static final String PARAM_INCLUDE_LABELS = "include_labels";
  public static final String PARAM_VOTE_DETAIL = "vote_detail";
  public static final String PARAM_QUERY = "query";
  /**
   * Accepted vote_detail values are forwarded unchanged to the handler. Several internal calls
   * below pass the literal "none", which equals VOTE_DETAIL_NONE.
   */
  public static final String VOTE_DETAIL_NONE = "none";
  public static final String VOTE_DETAIL_SUMMARY = "summary";
  public static final String VOTE_DETAIL_FULL = "full";

  /**
   * Path parameter names must match the placeholders inside the PATH_* templates below. For
   * example, PARAM_CHANGE_ID is "change_id", which is also the name in every "{change_id:.*}"
   * template.
   */
  public static final String PARAM_CHANGE_ID = "change_id";
  /**
   * Query parameter read only by rebaseChange, even though it lacks the PARAM_ prefix. Its name
   * also appears in the rebase error message and in the Swagger notes.
   */
  public static final String PARENT_CHANGE_ID = "parent_change_id";
  public static final String PARAM_ACCOUNT_ID = "account_id";
  /**
   * patch_set is a query parameter on most endpoints, but a path parameter in PATH_PATCH_SET for
   * deleteDraftPatchSet. patch_set_2 selects the left side of a diff.
   */
  public static final String PARAM_PATCH_SET = "patch_set";
  public static final String PARAM_PATCH_SET_2 = "patch_set_2";
  public static final String PARAM_MESSAGE = "message";
  public static final String PARAM_PARENT = "parent";
  /**
   * diff_base is a commit SHA. getChange and getChangeFiles hand it to setChangeDetail and
   * getChangeFileInfo for file diffs, and it is carried into the files paging link.
   */
  public static final String PARAM_DIFF_BASE = "diff_base";
  public static final String PARAM_IGNORE_WHITESPACE = "ignore_whitespace";
  /**
   * ignore_whitespace values are not checked here. getDiff passes the raw string on to
   * callHandler.getDiff.
   */
  public static final String IGNORE_WHITESPACE_NONE = "none";
  public static final String IGNORE_WHITESPACE_TRAILING = "trailing";
  public static final String IGNORE_WHITESPACE_ALL = "all";
  /**
   * edit and edit_2 choose the change edit as the right and left side of a diff. On getChange and
   * getChangeFiles, edit also controls showChangeEdit.
   */
  public static final String PARAM_EDIT = "edit";
  public static final String PARAM_EDIT_2 = "edit_2";
  public static final String PARAM_COMMENT_ID = "comment_id";
  /**
   * start and limit page the result lists. getChangeFiles and getChangeCommits write both back
   * into the next-page link, with start moved forward by the number of items returned.
   */
  public static final String PARAM_START = "start";
  public static final String PARAM_LIMIT = "limit";
  public static final String PARAM_COMMIT_LIMIT = "commit_limit";
  /**
   * mode holds one of the values below. Its meaning depends on the endpoint that reads it.
   */
  public static final String PARAM_MODE = "mode";
  public static final String PARAM_DRAFT = "draft";
  public static final String PARAM_ENCODING = "encoding";

  /**
   * Values accepted by the mode parameter.
   */
  public static final String INCLUDE_MISSING_COMMITS = "includeMissingCommits";
  /**
   * In getChange, MINIMAL skips setChangeDetail entirely. In getChangeFiles, the mode string is
   * forwarded unchanged to getChangeFileInfo.
   */
  public static final String MINIMAL = "minimal";

  public static final String LIST = "list";

  /**
   * Root path of every endpoint here. The next-page links rebuild URLs from baseUrl plus
   * "changes/", followed by the change id and the subresource.
   */
  public static final String PATH = "/2/changes";

  /**
   * The ".*" pattern lets a change id contain slashes, or be empty.
   */
  public static final String PATH_CHANGE = "{change_id:.*}/";
  /**
   * Because change_id matches greedily, the literal suffix decides the target method. JAX-RS
   * prefers the template with more literal characters, so ".../abc/files/" reaches getChangeFiles
   * with change_id "abc" rather than getChange with "abc/files".
   */
  public static final String PATH_CHANGE_FILES = "{change_id:.*}/files/";
  public static final String PATH_CHANGE_COMMITS = "{change_id:.*}/commits/";
  public static final String PATH_ABANDON = "{change_id:.*}/abandon/";
  public static final String PATH_RESTORE = "{change_id:.*}/restore/";
  public static final String PATH_REVERT = "{change_id:.*}/revert/";
  public static final String PATH_SET_TOPIC = "{change_id:.*}/topic/";
  /**
   * The colon belongs to the literal segment "edit:message", so this template is distinct from
   * PATH_CHANGE_EDIT's "edit/".
   */
  public static final String PATH_EDIT_MESSAGE = "{change_id:.*}/edit:message/";
  /**
   * One template serves GET, POST and DELETE on the change edit. The HTTP method picks
   * getChangeEdit, updateChangeEdit or deleteChangeEdit.
   */
  public static final String PATH_CHANGE_EDIT = "{change_id:.*}/edit/";
  /**
   * file_path takes the rest of the path, slashes included.
   */
  public static final String PATH_CHANGE_EDIT_FILE = "{change_id:.*}/edit/{file_path:.+}";
  /**
   * Colon-suffixed segments for publishing and rebasing the change edit, alongside
   * PATH_EDIT_MESSAGE.
   */
  public static final String PATH_PUBLISH_CHANGE_EDIT = "{change_id:.*}/edit:publish/";
  public static final String PATH_REBASE_CHANGE_EDIT = "{change_id:.*}/edit:rebase/";
  public static final String PATH_MERGE = "{change_id:.*}/merge/";
  public static final String PATH_CHERRY_PICK = "{change_id:.*}/cherry_pick/";
  public static final String PATH_REBASE = "{change_id:.*}/rebase/";
  public static final String PATH_COMMENTS = "{change_id:.*}/comments/";
  public static final String PATH_LINE_COMMENTS = "{change_id:.*}/line_comments/";
  public static final String PATH_DIFF = "{change_id:.*}/diff/";
  /**
   * The comment id is a single segment. The file path after it may contain slashes.
   */
  public static final String PATH_LINE_COMMENT = "{change_id:.*}/line_comments/{comment_id}/{file_path:.+}";
  public static final String PATH_REVIEWERS = "{change_id:.*}/reviewers/";
  /**
   * The GET-only suggest template and this DELETE-only template can match the same URL, with
   * account_id "suggest". The HTTP method keeps them apart.
   */
  public static final String PATH_DELETE_REVIEWER = "{change_id:.*}/reviewers/{account_id}/";
  public static final String PATH_SUGGEST_REVIEWERS = "{change_id:.*}/reviewers/suggest/";
  public static final String PATH_VOTES = "{change_id:.*}/votes/";
  public static final String PATH_PUBLISH = "{change_id:.*}/publish/";
  public static final String PATH_PUBLISH_CHANGE = "{change_id:.*}/publish_change/";
  /**
   * patch_set is a single path segment here, holding a number or commit SHA.
   */
  public static final String PATH_PATCH_SET = "{change_id:.*}/patch_set/{patch_set}/";
  
  private static final String CHANGE_ID_PARAMETER_TEXT = "Gerrit change ID";
  private static final String CHANGE_LIMIT_PARAMETER_TEXT = "Maximum number of files to include in the response (if the limit causes "
          + "some files to not be returned, the response will include a notIncludedCount)";
  private static final String CHANGE_COMMIT_LIMIT_PARAMETER_TEXT = "Maximum number of commits to include in the response (if the limit "
          + "causes some commits to not be returned, the response will include a notIncludedCommitCount)";
  private static final String NON_NUMERIC_LIMIT_TEXT = "Non-numeric limit (TODO:  Change this to an Integer parameter or change response to a 400).";
  private static final String CHANGE_NOT_FOUND = "Change not found.";
  private static final String CHANGE_NOT_FOUND_500 = "Change not found (TODO:  Change this to a 404).";

  /**
   * Handles change-level operations such as reading, creating, commenting, voting and editing
   * changes.
   */
  private final ChangeHandler callHandler;
  /**
   * Reads branches, commits and common ancestors directly. The resource also passes it to
   * callHandler.updateChangeEditFile.
   */
  private final GitCallHandler gitCallHandler;
  /**
   * Gerrit server actions injected here and passed through unchanged to abandonChangeForUser,
   * restoreChangeForUser and revertChangeForUser.
   */
  private final Abandon abandon;
  private final Restore restore;
  private final Revert revert;
  /**
   * Server canonical URL. It is kept unmodified for updateChangeEditFile and getCommitByRefSpec,
   * and is the source from which baseUrl is derived.
   */
  private final String canonicalWebUrl;
  /**
   * API prefix used for next-page links and passed to many handler and git calls as their base
   * URL.
   */
  private final String baseUrl;
  /**
   * Lock provider keyed by change id. Only rebaseChange takes these locks.
   */
  private final ExpiringSynchronizers synchronizers;
  /**
   * Context line count used when a diff request gives none. getDiff forwards it next to the
   * caller's own value.
   */
  private final int defaultDiffContextLines;

  /**
   * Guice fills the URL and the context line count through binding annotations. The remaining
   * collaborators are plain injections.
   */
  @Inject
  ChangeResource(final @CanonicalWebUrl String canonicalWebUrl,
      final @DefaultDiffContextLines Integer defaultDiffContextLines, final ChangeHandler callHandler,
      final GitCallHandler gitCallHandler, final Abandon abandon, final Restore restore, final Revert revert,
      final ExpiringSynchronizers.Factory synchronizersFactory) {
    this.callHandler = callHandler;
    this.gitCallHandler = gitCallHandler;
    this.abandon = abandon;
    this.restore = restore;
    this.revert = revert;
    this.canonicalWebUrl = canonicalWebUrl;
    // A canonical URL ending in "/gerrit/" becomes one ending in "/git/api/2/". Without a
    // "/gerrit/" segment, nothing is replaced and "2/" is just appended. Paging links below are
    // built from this value.
    this.baseUrl = new StringBuilder().append(canonicalWebUrl.replace("/gerrit/", "/git/api/")).append("2")
        .append("/").toString();
    // Supplies the per-change lock objects used by rebaseChange. 10 minutes is the duration passed
    // to the factory.
    this.synchronizers = synchronizersFactory.create(10l, TimeUnit.MINUTES);
    // Unboxes the injected Integer into the int field. A null binding would throw a
    // NullPointerException here, during construction.
    this.defaultDiffContextLines = defaultDiffContextLines;
  }

  /**
   * Lists changes for the user. Every filter, plus start and limit as raw strings, goes to
   * getChangesForUser. This method does no parsing or defaulting of its own and builds no paging
   * links.
   */
  @GET
  @ApiOperation(value = "Gets paginated change list", nickname = "getChanges", notes = "Fetches changes using a Gerrit query that combines query parameters specified in the '"
      + PARAM_QUERY
      + "' parameter (if provided) with query parameters based on any of the other selection parameters ("
      + PARAM_GERRIT_PROJECT
      + ", "
      + PARAM_TEAMFORGE_PROJECT
      + ", "
      + PARAM_STATUS
      + ", "
      + PARAM_SOURCE_BRANCH
      + ", "
      + PARAM_TARGET_BRANCH
      + ", "
      + PARAM_PULL_REQUESTS_ONLY
      + ") that are provided.\n\n'" + PARAM_STATUS + "' defaults to 'open' unless '" + PARAM_QUERY + "' is provided.", response = Changes.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Invalid query, status, start or limit."),
      @ApiResponse(code = 500, message = "Invalid " + PARAM_TEAMFORGE_PROJECT
          + " projectId (TODO:  Change this to a 404).") })
  @Produces(MediaType.APPLICATION_JSON)
  public Changes getChanges(@Context CurrentUser user,
      @ApiParam(value = "One or more Gerrit query parameters separated by spaces", required = false) @QueryParam(PARAM_QUERY) final String query,
      @ApiParam(value = "Gerrit project (TeamForge repository)", required = false) @QueryParam(PARAM_GERRIT_PROJECT) final String gerritProject,
      @ApiParam(value = "projectId (include only changes for project's repositories)", required = false) @QueryParam(PARAM_TEAMFORGE_PROJECT) final String teamForgeProject,
      @ApiParam(value = "Any valid Gerrit status, or one of the special values 'open' and 'closed'", defaultValue = "open", required = false) @QueryParam(PARAM_STATUS) final String status,
      @ApiParam(value = "Source branch (only applies for pull requests)", required = false) @QueryParam(PARAM_SOURCE_BRANCH) final String sourceBranch,
      @ApiParam(value = "Target branch", required = false) @QueryParam(PARAM_TARGET_BRANCH) final String targetBranch,
      @ApiParam(value = "Include only pull requests (1=true)", allowableValues = "1", required = false) @QueryParam(PARAM_PULL_REQUESTS_ONLY) final String pullRequestsOnly,
      @ApiParam(value = "Vote detail", allowableValues = VOTE_DETAIL_NONE + ", " + VOTE_DETAIL_SUMMARY + ", " + VOTE_DETAIL_FULL, defaultValue = VOTE_DETAIL_NONE, required = false) @QueryParam(PARAM_VOTE_DETAIL) final String voteDetail,
      @ApiParam(value = "Include messages", defaultValue = "false", required = false) @QueryParam(PARAM_INCLUDE_MESSAGES) boolean includeMessages,
      @ApiParam(value = "Include labels", defaultValue = "false", required = false) @QueryParam(PARAM_INCLUDE_LABELS) boolean includeLabels,
      @ApiParam(value = "Zero-based index of change to start with", defaultValue = "0", required = false) @QueryParam(PARAM_START) final String start,
      @ApiParam(value = "Maximum number of changes to return", required = false)  @QueryParam(PARAM_LIMIT) final String limit) throws Exception {
    // The status default of "open" described in the notes is not applied in this method. Status is
    // forwarded exactly as received, possibly null.
    Changes changes = callHandler.getChangesForUser(getBaseUrl(), user, null, query, gerritProject, teamForgeProject, status, sourceBranch, targetBranch, pullRequestsOnly, voteDetail, start,
        limit, includeMessages, includeLabels, false);
    return changes;
  }

  /**
   * Returns one change. Besides serving GET, rebaseChange and mergeChange call it directly with
   * null for most options to obtain a fully detailed change. Changing its defaults therefore also
   * changes what those two operations see.
   */
  @GET
  @ApiOperation(value = "Gets change detail", nickname = "getChange", notes = "WARNING:  The operation to find hidden files ("
      + PARAM_INCLUDE_HIDDEN_FILES + "=true) can be long running.", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Change edit is not based on requested patch set."),
      @ApiResponse(code = 404, message = "Change, patch set or diff base SHA not found.  " + NON_NUMERIC_LIMIT_TEXT) })
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_CHANGE)
  public Change getChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set (number or commit SHA) for which to show files and commits (default is current)", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Diff base (commit SHA used to calculate file diffs)", required = false) @QueryParam(PARAM_DIFF_BASE) final String diffBase,
      @ApiParam(value = "Edit ('true' to show file diffs for change edit)", required = false) @QueryParam(PARAM_EDIT) final Boolean edit,
      @ApiParam(value = "Vote detail", allowableValues = VOTE_DETAIL_NONE + ", " + VOTE_DETAIL_SUMMARY + ", " + VOTE_DETAIL_FULL, defaultValue = VOTE_DETAIL_NONE, required = false) @QueryParam(PARAM_VOTE_DETAIL) final String voteDetail,
      @ApiParam(value = "Mode (" + PARAM_MODE + "="
          + INCLUDE_MISSING_COMMITS + " to include commits that were made to the source branch of an unmerged pull request after "
          + "it was created, " + PARAM_MODE + "=" + MINIMAL + " to include only changeId and last update timestamp in the response)", allowableValues = INCLUDE_MISSING_COMMITS + ", " + MINIMAL, required = false) @QueryParam(PARAM_MODE) final String mode,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "Include hidden files (if 'true', the response will include a list of files that were added in one pull request commit and removed in a later pull request commit)", defaultValue = "false", required = false) @QueryParam(PARAM_INCLUDE_HIDDEN_FILES) final Boolean includeHiddenFiles) throws Exception {
    // Boolean.TRUE.equals turns a missing edit parameter into false for the handler. The nullable
    // Boolean itself is kept for setShowChangeEdit below.
    final Change change = callHandler.getChangeForUser(user, changeId, patchSet, voteDetail, mode, Boolean.TRUE.equals(edit));
    
    // Minimal mode returns only what getChangeForUser produced. There is no detail and no
    // edit/patch-set check.
    if (!MINIMAL.equals(mode)) {
      // May be null. setChangeDetail then decides whether to show the edit.
      change.setShowChangeEdit(edit);
      setChangeDetail(user, change, diffBase, limit, commitLimit, INCLUDE_MISSING_COMMITS.equals(mode), Boolean.TRUE.equals(includeHiddenFiles), false);
      
      // Must run after setChangeDetail, because the change edit is loaded there. The check applies
      // only when the caller asked for the edit and a patch set is selected.
      if (change.getChangeEdit() != null && change.getPatchSet() != null && Boolean.TRUE.equals(edit) &&change.getPatchSet().intValue() != change.getChangeEdit().getBasePatchSet().getNumber()) {
        // For example, patch_set=3 with edit=true, while the edit is based on patch set 2, gives
        // this 400 with code ChangeEditNotBasedOnPatchset.
        throw new AppException(Status.BAD_REQUEST.getStatusCode(), "ChangeEditNotBasedOnPatchset", "Change edit not based on patch set " + change.getPatchSet(), null, null);
      }
    }
    
    return change;
  }

  /**
   * Returns one page of the change's files. The change is loaded and given a minimal detail pass,
   * then file info is computed against the stored common ancestor. A next link is added when more
   * files remain.
   */
  @GET
  @ApiOperation(value = "Gets change files", nickname = "getChangeFiles", response = Files.class)
  @ApiResponses({
          @ApiResponse(code = 400, message = "Change edit is not based on requested patch set."),
          @ApiResponse(code = 404, message = "Change, patch set or diff base SHA not found.") })
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_CHANGE_FILES)
  public Files getChangeFiles(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set (number or commit SHA) for which to get files (default is current)", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Diff base (commit SHA used to calculate file diffs)", required = false) @QueryParam(PARAM_DIFF_BASE) final String diffBase,
      @ApiParam(value = "Edit ('true' to show file diffs for change edit)", required = false) @QueryParam(PARAM_EDIT) final Boolean edit,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = "Zero-based index of file to start with", defaultValue = "0", required = false) @QueryParam(PARAM_START) final Integer start,
      @ApiParam(value = "Mode ('" + MINIMAL + "' to skip checks for LFS and binary files)", required = false) @QueryParam(PARAM_MODE) final String mode) throws Exception {
    // Vote detail and mode are null because only the branches, the SHAs and the change edit matter
    // for listing files.
    final Change change = callHandler.getChangeForUser(user, changeId, patchSet, null, null, Boolean.TRUE.equals(edit));
    // Set before setChangeDetail, so an explicit false from the caller stops the edit from being
    // shown automatically.
    change.setShowChangeEdit(edit);
    
    // minimal=true skips conflict, related-change and file detail, so the 0 limits are never used.
    // It still loads the change edit and the branch SHAs.
    setChangeDetail(user, change, diffBase, 0, 0, false, false, true);
    
    Files files;
    // Without a target branch there are no files to diff and no paging link.
    if (change.getTargetBranch() == null) {
      files = new Files();
    } else {
      // getShas() is non-null here because setChangeDetail creates it whenever a target branch is
      // set.
      files = callHandler.getChangeFileInfo(user, getBaseUrl(), change, change.getShas().getCommonAncestor(), diffBase, limit, start, mode);

      // The link is built only when the handler reports files left out. A null or zero count means
      // the page is complete.
      if (files.getNotIncludedCount() != null && files.getNotIncludedCount() > 0) {
        Links links = new Links();
        // A null start counts as 0, so the first page's link starts at the number of files
        // returned.
        int startNumber = start == null ? 0 : start.intValue();
        // The next page starts right after this one. For example, start=20 with 10 files returned
        // gives start=30.
        int newStart = startNumber + files.getFiles().size();
        // The link repeats the change id, start and limit. The optional parameters below are added
        // only when the caller sent them, so the next request selects the same patch set, base and
        // edit view.
        StringBuilder next = new StringBuilder(baseUrl).append("changes/").append(changeId).append("/files/?")
            .append(PARAM_START).append("=").append(newStart).append("&")
            .append(PARAM_LIMIT).append("=").append(limit);
        if (!Strings.isNullOrEmpty(patchSet)) {
          next.append("&" + PARAM_PATCH_SET + "=" + patchSet);
        }
        if (!Strings.isNullOrEmpty(diffBase)) {
          next.append("&" + PARAM_DIFF_BASE + "=" + diffBase);
        }
        // edit is carried even when false, so the next page keeps the caller's explicit choice.
        if (edit != null) {
          next.append("&" + PARAM_EDIT + "=" + edit);
        }
        // The link is stored on the Files object itself, so clients read it from _links in the
        // JSON body.
        links.setNext(new Link(next.toString()));
        files.set_links(links);
      }
    }
    
    return files;
  }

  /**
   * Returns one page of a pull request's commits. A change set that is not a merge commit gets a
   * 400 from getCommits. A next link is built the same way as for files.
   */
  @GET
  @ApiOperation(value = "Gets change commits", nickname = "getChangeCommits", response = Commits.class)
  @ApiResponses(@ApiResponse(code = 404, message = "Change or patch set not found."))
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_CHANGE_COMMITS)
  public Commits getChangeCommits(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set (number or commit SHA) for which to get commits (default is current)", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = "Zero-based index of commit to start with", defaultValue = "0", required = false) @QueryParam(PARAM_START) final Integer start,
      @ApiParam(value = "Mode (" + PARAM_MODE + "=" + INCLUDE_MISSING_COMMITS + " to include commits that were made to the source branch of an unmerged pull request after it was created)", allowableValues = INCLUDE_MISSING_COMMITS, required = false) @QueryParam(PARAM_MODE) final String mode) throws Exception {
    // Vote detail is not needed for listing commits.
    final Change change = callHandler.getChangeForUser(user, changeId, patchSet, "none", null, false);
    
    // getCommits answers with 400 for a change set that is not a merge commit.
    final Commits commits = getCommits(change, INCLUDE_MISSING_COMMITS.equals(mode), start, limit);

    // getCommits sets the count only when commits after the page were left out, so a null or zero
    // count means this is the last page.
    if (commits.getNotIncludedCount() != null && commits.getNotIncludedCount() > 0) {
      Links links = new Links();
      int startNumber = start == null ? 0 : start.intValue();
      // Same paging rule as for files: the next start equals start plus the commits returned.
      int newStart = startNumber + commits.getCommits().size();
      // Unlike the files link, this link carries mode instead of diff_base and edit.
      StringBuilder next = new StringBuilder(baseUrl).append("changes/").append(changeId).append("/commits/?")
          .append(PARAM_START).append("=").append(newStart).append("&")
          .append(PARAM_LIMIT).append("=").append(limit);
      if (!Strings.isNullOrEmpty(patchSet)) {
        next.append("&" + PARAM_PATCH_SET + "=" + patchSet);
      }
      // Keeps includeMissingCommits on later pages, so the counts stay consistent across pages.
      if (!Strings.isNullOrEmpty(mode)) {
        next.append("&" + PARAM_MODE + "=" + mode);
      }
      links.setNext(new Link(next.toString()));
      commits.set_links(links);
    }
    
    return commits;
  }

  /**
   * Publishes a draft change through the handler, then reloads detail. Limits apply only to the
   * file and commit lists in the response.
   */
  @POST
  @ApiOperation(value = "Publishes a draft change", nickname = "publishDraftChange", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 404, message = NON_NUMERIC_LIMIT_TEXT),
      @ApiResponse(code = 404, message = "Change status is not DRAFT.") })
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_PUBLISH_CHANGE)
  public Change publishDraftChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set (number or commit SHA) to publish (default is current)", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit) throws Exception {
    // A null patch set is passed through unchanged. The Swagger text says that means the current
    // patch set.
    Change updatedChange = callHandler.publishDraftChange(user, changeId, patchSet);
    // Detail is recomputed from the updated change so the response reflects its new state.
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Pure delegation. The documented 403 and 404 responses come from deleteChange in the handler.
   */
  @DELETE
  @ApiOperation(value = "Deletes a change", nickname = "deleteChange")
  @ApiResponses({
      @ApiResponse(code = 403, message = "Deleting change is not permitted."),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND) })
  @Path(PATH_CHANGE)
  public void deleteChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId) throws Exception {
    callHandler.deleteChange(user, changeId);
  }

  /**
   * Patch set comes from the path and is required here, unlike the optional query parameter used
   * by other endpoints.
   */
  @DELETE
  @ApiOperation(value = "Deletes a draft patch set", nickname = "deleteDraftPatchSet")
  @ApiResponses({
      @ApiResponse(code = 400, message = "Patch set is not a draft or patch set is the only patch set in change."),
      @ApiResponse(code = 404, message = "Change or patch set not found.") })
  @Path(PATH_PATCH_SET)
  public void deleteDraftPatchSet(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Draft patch set (number or commit SHA) to delete", required = true) @PathParam(PARAM_PATCH_SET) final String patchSet) throws Exception {
    callHandler.deleteDraftPatchSet(user, changeId, patchSet);
  }

  /**
   * "file_path" is written as a literal rather than a constant. Every filter, including a null
   * parent, is forwarded unchanged.
   */
  @GET
  @ApiOperation(value = "Gets line comment list", nickname = "getLineComments", response = LineComments.class)
  @ApiResponses(@ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500))
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_LINE_COMMENTS)
  public LineComments getLineComments(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "File path for which to get comments.  Default is to get comments for all files.", required = false) @QueryParam("file_path") final String fileName,
      @ApiParam(value = "Patch set for which to get comments.  Default is current.  Use " + PARAM_PATCH_SET + "=all to get comments for all patch sets.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Parent for which to get 'ancestor' comments.  Default is to get comments for all parents.", required = false) @QueryParam(PARAM_PARENT) final Integer parent ) throws Exception {
    return callHandler.getLineCommentsForUser(user, changeId, fileName, patchSet, parent);
  }

  /**
   * draft is a primitive boolean, so JAX-RS supplies false when the query parameter is absent.
   */
  @POST
  @ApiOperation(value = "Adds line comments", nickname = "addLineComments", response = LineComments.class)
  @ApiResponses({
      @ApiResponse(code = 404, message = "Change or patch set not found."),
      @ApiResponse(code = 500, message = "File not found (TODO:  Change this to a 404).") })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_LINE_COMMENTS)
  public LineComments addLineComments(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to add comments.  Default is current.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Draft comment (if true, comments are created but not published)", defaultValue = "false", required = false) @QueryParam(PARAM_DRAFT) boolean draft,
      @ApiParam(value = "New line comments data", required = true) LineCommentsPostEntity lineComments) throws Exception {
    // The response is whatever the handler returns for the added comments. setChangeDetail is not
    // involved.
    LineComments addedLineComments = callHandler.addLineCommentsForUser(user, changeId, patchSet, lineComments, draft);
    return addedLineComments;
  }

  /**
   * The comment to update is identified by the id and file name in the body, not by the path.
   * Deleting a single comment instead uses PATH_LINE_COMMENT with both in the path.
   */
  @PUT
  @ApiOperation(value = "Updates a draft line comment", nickname = "changeLineComment", response = LineComment.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Line comment change ID or file name is null or empty."),
      @ApiResponse(code = 404, message = "Change, patch set or comment ID not found."),
      @ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Path(PATH_LINE_COMMENTS)
  public LineComment changeLineComment(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to change comment.  Default is current.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "New line comment data", required = true) LineCommentPutEntity lineComment) throws Exception {
    // Both fields are checked here so an empty value returns 400 rather than reaching the handler.
    if (Strings.isNullOrEmpty(lineComment.getFilename())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "File name cannot be null or empty.", null, null);
    }
    if (Strings.isNullOrEmpty(lineComment.getId())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Comment ID cannot be null or empty.", null, null);
    }
    // Reached only after both body fields passed the checks above.
    return callHandler.changeLineCommentForUser(user, changeId, patchSet, lineComment);
  }

  /**
   * Deletes one draft comment. The handler's argument order (patchSet, fileName, commentId)
   * differs from the order of the path segments.
   */
  @DELETE
  @ApiOperation(value = "Deletes a draft line comment", nickname = "deleteLineComment")
  @ApiResponses(@ApiResponse(code = 404, message = "Change, patch set or comment ID not found."))
  @Path(PATH_LINE_COMMENT)
  public void deleteLineComment(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Comment ID", required = true) @PathParam(PARAM_COMMENT_ID) final String commentId,
      @ApiParam(value = "File path", required = true) @PathParam("file_path") final String fileName,
      @ApiParam(value = "Patch set for which to delete comment.  Default is current.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet) throws Exception {
    // fileName may contain slashes, because the file_path template is ".+".
    callHandler.deleteLineCommentForUser(user, changeId, patchSet, fileName, commentId);
  }

  /**
   * Bulk delete of draft comments. The patch_set=all case is left to the handler.
   */
  @DELETE
  @ApiOperation(value = "Deletes all draft line comments for a patch set or for all patch sets", nickname = "deleteLineComments")
  @ApiResponses(@ApiResponse(code = 404, message = CHANGE_NOT_FOUND))
  @Path(PATH_LINE_COMMENTS)
  public void deleteLineComments(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to delete comments.  Default is current.  Use " + PARAM_PATCH_SET + "=all to delete comments for all patch sets.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet) throws Exception {
    callHandler.deleteLineCommentsForUser(user, changeId, patchSet);
  }

  /**
   * Returns one file's diff, or, for file_path=/ALL_FILES, one diff per file of the change wrapped
   * in a ChangeDiff. The total size of all diffs is checked against limit before the 200 response
   * is built.
   */
  @GET
  @ApiOperation(value = "Gets diff for a patch set file", nickname = "getDiff;", response = DiffLines.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Total additions and deletions exceeds limit."),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND) })
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_DIFF)
  public Response getDiff(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Base right side of the diff on change edit (ignored if edit does not exist)", required = false, defaultValue = "false") @QueryParam(PARAM_EDIT) final boolean edit,
      @ApiParam(value = "Patch set for the right side of the diff (default is current, ignored if " + PARAM_EDIT + "=true and edit exists)", required = false) @QueryParam(PARAM_PATCH_SET) final Integer patchSet,
      @ApiParam(value = "Base left side of the diff on change edit (ignored if edit does not exist)", required = false, defaultValue = "false") @QueryParam(PARAM_EDIT_2) final boolean edit2,
      @ApiParam(value = "Patch set for the left side of the diff (default is base, ignored if " + PARAM_EDIT_2 + "=true and edit exists)", required = false) @QueryParam(PARAM_PATCH_SET_2) final Integer patchSet2,
      @ApiParam(value = "File path for which to get diff, or file_path=/ALL_FILES to get diff for all files in the review.  Default is /COMMIT_MSG", required = false) @QueryParam("file_path") String filePath,
      @ApiParam(value = "Type of diff ('sidebyside' for a side-by-side diff, any other value for a consolidated diff", allowableValues = "sidebyside", required = false) @QueryParam("diff_type") String diffType,
      @ApiParam(value = "Number of lines of context to include (if omitted, this will be determined based on server configuration)."
              + "  This parameter is ignored for /COMMIT_MSG.", required = false) @QueryParam("context") String diffContextLines,
      @ApiParam(value = "Ignore whitespace.", required = false, allowableValues = IGNORE_WHITESPACE_NONE + ", " + IGNORE_WHITESPACE_ALL + ", " + IGNORE_WHITESPACE_TRAILING) @QueryParam(PARAM_IGNORE_WHITESPACE) final String ignoreWhitespace,
      @ApiParam(value = "Maximum added/deleted lines allowed (default=1000).  Use " + PARAM_LIMIT + "=0 for no limit.", required = false) @QueryParam(PARAM_LIMIT) final Integer limit) throws Exception {

    // Collects every DiffLines produced, including the single-file case, because validateDiffSize
    // needs them as a list.
    List<DiffLines> diffs = new ArrayList<DiffLines>();

    // A null patch set means the current one.
    String ps = patchSet == null ? null : patchSet.toString();
    // The Integer patch set is turned back into a string because getChangeForUser takes patch sets
    // as strings.
    Change change = callHandler.getChangeForUser(user, changeId, ps, VOTE_DETAIL_NONE);

    // Holds either a ChangeDiff or a single DiffLines, so the JSON shape depends on file_path.
    Object responseEntity;
    // "/ALL_FILES" diffs every file in the change. Any other value is a single path.
    if ("/ALL_FILES".equals(filePath)) {
      // Only in this branch is the change edit loaded and used, to decide which files are listed.
      ChangeDiff changeDiff = new ChangeDiff();
      
      // The change edit must be on the change before the left side can be based on it.
      change.setChangeEdit(callHandler.getChangeEdit(user, changeId, true));
      if (edit) {
        change.setShowChangeEdit(true);
      }
      
      // Left side, in order: the change edit if edit2 and it exists, else the matching patch set
      // revision, else the first parent, else null.
      String diffBase = null;
      if (edit2 && change.getChangeEdit() != null) {
        diffBase = change.getChangeEdit().getEditCommit();
      } else if (patchSet2 != null) {
        for (PatchSet ps2: change.getPatchSets()) {
          // An unknown patchSet2 leaves diffBase null. The parents are not consulted in that case.
          if (ps2.getNumber() == patchSet2) {
            // Uses the revision SHA of the patch set whose number equals patch_set_2 as the
            // file-listing base.
            diffBase = ps2.getRevision();
            break;
          }
        }
      } else if (change.getParents() != null && !change.getParents().isEmpty()) {
        diffBase = change.getParents().get(0);
      }
      // diffBase decides only which files are listed. Each diff below is computed from the edit
      // and patch set arguments.
      Files files = callHandler.getFiles(user, change, diffBase, 0, 0, null);
      
      for (File file: files.getFiles()) {
        // Every file uses the same edit, patch set and whitespace options; only the file name
        // changes from call to call.
        DiffLines diffLines = callHandler.getDiff(user, changeId, Boolean.TRUE.equals(edit), patchSet, Boolean.TRUE.equals(edit2), patchSet2, file.getFilename(), diffType, diffContextLines, defaultDiffContextLines, ignoreWhitespace);
        diffs.add(diffLines);
      }
      // The per-file diffs are kept in the order of the file list.
      changeDiff.setDiffs(diffs);
      responseEntity = changeDiff;
    } else {
      // file_path may be null here. The parameter text gives /COMMIT_MSG as the default, and this
      // method passes null on unchanged.
      responseEntity = callHandler.getDiff(user, changeId, Boolean.TRUE.equals(edit), patchSet, Boolean.TRUE.equals(edit2), patchSet2, filePath, diffType, diffContextLines, defaultDiffContextLines, ignoreWhitespace);
      // The cast matches the handler's return type, so the single diff is also counted in the size
      // check.
      diffs.add((DiffLines) responseEntity);
    }

    // The size limit is checked over all diffs together, so one oversized file fails the whole
    // request.
    DiffUtilities.validateDiffSize(diffs, limit, user.getUserName(), change.getProject(), change);

    // Response.ok gives status 200 with the entity, whose type is ChangeDiff or DiffLines.
    ResponseBuilder builder = Response.ok(responseEntity);

    return builder.build();
  }

  /**
   * Creates a pull request or a regular review. The request body is validated in a fixed order,
   * then the code branches on whether sourceBranch differs from targetBranch. The new change is
   * returned with full detail.
   */
  @POST
  @ApiOperation(value = "Creates a pull request or a draft change", nickname = "createChange", notes = "If 'sourceBranch' is empty or equal to 'targetBranch', a regular review is created (set 'publish' to 'true' to publish the review, otherwise it will be created as a draft).  If 'sourceBranch' is not empty and not equal to 'targetBranch, a pull request is created.", 
      response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Request body missing project, target branch, or subject."),
      @ApiResponse(code = 404, message = "Project (repository) or source/target branch does not exist.  " + NON_NUMERIC_LIMIT_TEXT) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Change createChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "New pull request data", required = true) CreateChangeInput createChangeInput) throws Exception {
    // Checks run in this order: project, target branch, the filename and source-branch
    // combination, then subject. The first failure decides the 400 message.
    if (Strings.isNullOrEmpty(createChangeInput.getProject())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Project cannot be null or empty.", null, null);
    }
    if (Strings.isNullOrEmpty(createChangeInput.getTargetBranch())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Target branch cannot be null or empty.", null, null);
    }
    // A file can only be put into a regular review, not into a pull request.
    if (!Strings.isNullOrEmpty(createChangeInput.getFilename()) && !Strings.isNullOrEmpty(createChangeInput.getSourceBranch())
            && !createChangeInput.getTargetBranch().equals(createChangeInput.getSourceBranch())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "If 'filename' is specified, then 'sourceBranch' must be empty or equal to 'targetBranch'.", null, null);
    }
    if (Strings.isNullOrEmpty(createChangeInput.getSubject())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Subject cannot be null or empty.", null, null);
    }
    
    // The Change is built from the body before branching. Both paths replace it with the handler's
    // returned change.
    Change newChange = new Change(createChangeInput);

    // A non-empty source branch that differs from the target makes a pull request. The common
    // ancestor is computed first, so a missing branch or unrelated history fails before anything
    // is created.
    if (!Strings.isNullOrEmpty(createChangeInput.getSourceBranch()) && !createChangeInput.getSourceBranch().equals(createChangeInput.getTargetBranch())) {
      String commonAncestor = getCommonAncestor(newChange);

      // The common ancestor of the current branch heads becomes the base of the pull request.
      newChange = callHandler.createChangeForUser(user, newChange, commonAncestor, false);
    } else {
      // A non-empty sourceBranch equal to targetBranch also lands here, for example source "main"
      // and target "main".
      newChange = callHandler.createDraftChange(user, newChange);
  
      // Publishing happens before the file is added, so the file lands in a change edit of the
      // published change.
      if (Boolean.TRUE.equals(createChangeInput.getPublish())) {
        // Uses the id of the draft just created. A null patch set targets the current one.
        newChange = callHandler.publishDraftChange(user, newChange.getChangeId(), null);
      }
      
      if (!Strings.isNullOrEmpty(createChangeInput.getFilename())) {
        // The handler's result is not assigned. setChangeDetail below reloads the change edit, so
        // the response reflects the added file.
        callHandler.updateChangeEditFile(user, newChange.getChangeId(), createChangeInput.getFilename(), createChangeInput.getContent(), createChangeInput.getEncoding(),
                canonicalWebUrl, baseUrl, gitCallHandler);
      }
    }
    
    // Runs for both kinds of change, so the response format is the same whichever path was taken.
    setChangeDetail(user, newChange, limit, commitLimit);
    return newChange;
  }

  /**
   * Abandons through the injected Gerrit Abandon action, then refreshes detail. The message body
   * is optional and may be null.
   */
  @POST
  @ApiOperation(value = "Abandons a change", nickname = "abandonChange", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 404, message = NON_NUMERIC_LIMIT_TEXT),
      @ApiResponse(code = 500, message = "Change is not open (TODO:  Change this to a 400).") })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_ABANDON)
  public Change abandonChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "Abandon change message", required = false) final Message message) throws Exception {
    // Once the change is no longer open, setChangeDetail skips the conflict and rebase checks for
    // it.
    Change updatedChange = callHandler.abandonChangeForUser(user, changeId, message, abandon);
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Same pattern as abandonChange, using the Restore action.
   */
  @POST
  @ApiOperation(value = "Restores a change", nickname = "restoreChange", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 404, message = NON_NUMERIC_LIMIT_TEXT),
      @ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500 + "  Change is not abandoned (TODO:  Change this to a 400).") })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_RESTORE)
  public Change restoreChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "Restore change message", required = false) final Message message) throws Exception {
    // The restored change is reloaded with full detail, so conflict and rebase flags are
    // recomputed if it is open again.
    Change updatedChange = callHandler.restoreChangeForUser(user, changeId, message, restore);
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Same pattern as abandonChange, using the Revert action. The returned change is whatever
   * revertChangeForUser yields.
   */
  @POST
  @ApiOperation(value = "Reverts a change", nickname = "revertChange", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 404, message = NON_NUMERIC_LIMIT_TEXT),
      @ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500 + "  Change is not merged (TODO:  Change this to a 400).") })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_REVERT)
  public Change revertChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "Revert change message", required = false) final Message message) throws Exception {
    // Detail is computed for the change returned by the handler, which may differ from changeId.
    Change updatedChange = callHandler.revertChangeForUser(user, changeId, message, revert);
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Replaces the commit message. With edit=true the update is staged as a change edit; otherwise
   * the notes say a new patch set is created.
   */
  @POST
  @ApiOperation(value = "Updates the commit message", nickname = "editCommitMessage", notes = "This operation creates a new patch set with the new commit message.", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Message null/empty or rejected by TeamForge."),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND + "  " + NON_NUMERIC_LIMIT_TEXT) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_EDIT_MESSAGE)
  public Change editCommitMessage(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Stage commit message update as a change edit", required = false, defaultValue = "false") @QueryParam(PARAM_EDIT) final Boolean edit,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "New commit message", required = true) final Message message) throws Exception {
    // A null body and an empty message are both rejected with 400.
    if (message == null || Strings.isNullOrEmpty(message.getMessage())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Message cannot be null or empty.", null, null);
    }
    // A null edit parameter is passed as false.
    Change updatedChange = callHandler.editCommitMessageForUser(user, changeId, Boolean.TRUE.equals(edit), message.getMessage());
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Promotes the change edit, then reloads detail. After publishing, setChangeDetail may find no
   * change edit to show.
   */
  @POST
  @ApiOperation(value = "Promotes change edit to a regular patch set", nickname = "publishChangeEdit", response = Change.class)
  @ApiResponses(@ApiResponse(code = 404, message = CHANGE_NOT_FOUND))
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_PUBLISH_CHANGE_EDIT)
  public Change publishChangeEdit(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit) throws Exception {
    // The documented 404 comes from the handler.
    Change updatedChange = callHandler.publishChangeEdit(user, changeId);
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Rebases the change edit onto the latest patch set. The 400 for an edit that is already current
   * comes from the handler.
   */
  @POST
  @ApiOperation(value = "Rebases change edit on top of latest patch set", nickname = "rebaseChangeEdit", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Change already based on latest patch set"),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_REBASE_CHANGE_EDIT)
  public Change rebaseChangeEdit(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit) throws Exception {
    // If the edit's base now equals the current patch set, setChangeDetail shows it automatically
    // unless showChangeEdit was set.
    Change updatedChange = callHandler.rebaseChangeEdit(user, changeId);
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * One POST with three behaviours, chosen by which body fields are present. An absent body
   * reaches the handler as null.
   */
  @POST
  @ApiOperation(value = "Creates empty change edit, restores file content or renames files in change edit", nickname = "updateChangeEdit", 
          notes = "To restore file content, include 'restorePath' in body.  To rename a file, include 'oldPath' and 'newPath'.  To create an empty change edit, omit request body.", 
          response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Invalid combination of request body parameters"),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_CHANGE_EDIT)
  public Change updateChangeEdit(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(required = false) final EditUpdateInput editUpdateInput) throws Exception {
    // Choosing among restore, rename and empty edit, and rejecting invalid combinations with 400,
    // is done in updateChangeEdit.
    Change updatedChange = callHandler.updateChangeEdit(user, changeId, editUpdateInput);
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Returns the edit directly, without setChangeDetail.
   */
  @GET
  @ApiOperation(value = "Gets change edit details", nickname = "getChangeEdit", response = Edit.class)
  @ApiResponses({
      @ApiResponse(code = 404, message = "Change not found, Change edit not found")})
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_CHANGE_EDIT)
  public Edit getChangeEdit(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId) throws Exception {
    // Passes false as the third argument, where setChangeDetail and getDiff pass true and then
    // check the result for null themselves.
    return callHandler.getChangeEdit(user, changeId, false);
  }

  /**
   * Deletes the whole change edit of the change.
   */
  @DELETE
  @ApiOperation(value = "Deletes change edit", nickname = "deleteChangeEdit")
  @ApiResponses(@ApiResponse(code = 404, message = CHANGE_NOT_FOUND))
  @Path(PATH_CHANGE_EDIT)
  public void deleteChangeEdit(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId) throws Exception {
    // Returns nothing, so JAX-RS answers with 204 No Content.
    callHandler.deleteChangeEdit(user, changeId);
  }

  /**
   * The file path is taken from the rest of the URL after "/edit/", so nested paths like
   * "src/a/B.java" arrive intact.
   */
  @DELETE
  @ApiOperation(value = "Deletes a file from a change edit", nickname = "deleteChangeEditFile")
  @ApiResponses(@ApiResponse(code = 404, message = "Change not found, change edit not found, file not found."))
  @Path(PATH_CHANGE_EDIT_FILE)
  public void deleteChangeEditFile(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "File path for file to be deleted from change edit.", required = true) @PathParam("file_path") final String fileName) throws Exception {
    callHandler.deleteChangeEditFile(user, changeId, fileName);
  }

  /**
   * The body is read as plain text, not JSON. A missing encoding is left to the handler; the
   * Swagger text describes the existing file's encoding or UTF-8 as the default.
   */
  @PUT
  @ApiOperation(value = "Puts content of a file to a change edit", nickname = "updateChangeEditFile")
  @ApiResponses(@ApiResponse(code = 404, message = "Change not found, file not found."))
  @Consumes(MediaType.TEXT_PLAIN)
  @Path(PATH_CHANGE_EDIT_FILE)
  public void updateChangeEditFile(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "File path for file to be updated in change edit.", required = true) @PathParam("file_path") final String fileName,
      @ApiParam(value = "Encoding for file content.  Default is same encoding as existing file, or UTF-8 for a new file.", required = false) @QueryParam(PARAM_ENCODING) final String encoding,
      @ApiParam(value = "New content", required = false) String content) throws Exception {
    // Receives the same URL values and git handler as the file step in createChange.
    callHandler.updateChangeEditFile(user, changeId, fileName, content, encoding, canonicalWebUrl, baseUrl, gitCallHandler);
  }

  /**
   * Returns the handler's Change as is. setChangeDetail does not run, so none of the detail it
   * fills is added here.
   */
  @PUT
  @ApiOperation(value = "Sets topic", nickname = "setTopic")
  @ApiResponses({
      @ApiResponse(code = 403, message = "Changing topic not permitted."),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_SET_TOPIC)
  public Change setTopic(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Topic", required = false) final Topic topic) throws Exception {
    // A null Topic body is forwarded unchanged; the parameter is optional.
    return callHandler.setTopic(user, changeId, topic);
  }

  /**
   * Adds a change-level message. Line comments use the separate line_comments endpoints.
   */
  @POST
  @ApiOperation(value = "Adds a comment", nickname = "addComment")
  @ApiResponses({
      @ApiResponse(code = 400, message = "Message is null or empty."),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_COMMENTS)
  public void addComment(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to add comment.  Default is current.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Message", required = true) final Message message) throws Exception {
    // A null body and an empty message are both rejected with 400.
    if (message == null || Strings.isNullOrEmpty(message.getMessage())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Message cannot be null or empty.", null, null);
    }
    // Only the message text is passed on, not the Message object.
    callHandler.addChangeMessageForUser(user, changeId, patchSet, message.getMessage());
  }

  /**
   * Rebases a change while holding that change id's lock. A regular change may be rebased onto a
   * parent change. A pull request is instead rebuilt on its branches' current common ancestor.
   */
  @POST
  @ApiOperation(value = "Rebases a change", nickname = "rebaseChange", notes = "For a regular Gerrit change, this operation performs a normal Gerrit rebase.  For a pull request, the source branch is not "
          + "rebased.  Instead, a new patch set is created with the merge commit based on the current source and target branches.  The '"
          + PARENT_CHANGE_ID + "' query parameter is not supported for pull requests.",
          response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Change not rebased. (already merged, already up to date, etc.)"),
      @ApiResponse(code = 404, message = "Change or parent change not found.  " + NON_NUMERIC_LIMIT_TEXT) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_REBASE)
  public Change rebaseChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Parent change ID", required = false) @QueryParam(PARENT_CHANGE_ID) String parentChangeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit) throws Exception {
    // Rebases of the same change id are serialized on a per-change lock object. Both the state
    // read below and the rebase happen inside the lock, so a second request sees the result of the
    // first.
    synchronized (synchronizers.get(changeId)) {
      // Loads full detail (mode null, vote detail "none") so isPullRequest and the branch SHAs
      // reflect the current state before rebasing.
      final Change change = getChange(user, changeId, null, null, null, "none", null, null, null, null);
      // Both stay null for a regular change without a parent change id. The handler then receives
      // two nulls.
      Change parentChange = null;
      String commonAncestor = null;
      // A parent change id means rebasing onto another change. Pull requests reject this with a
      // 400 before the parent is loaded.
      if (!Strings.isNullOrEmpty(parentChangeId)) {
        if (change.isPullRequest()) {
          throw new AppException(
                  Status.BAD_REQUEST.getStatusCode(), null,
                  "Query parameter '" + PARENT_CHANGE_ID + "' is not supported for pull requests.", null, null
          );
        }
        // The parent change goes through the same full getChange path, so a missing parent fails
        // here with the handler's error.
        parentChange = getChange(user, parentChangeId, null, null, null, "none", null, null, null, null);
      } else if (change.isPullRequest()) {
        // A pull request without a parent is rebased on the current common ancestor of its
        // branches. This throws a 400 when the branches share no history.
        commonAncestor = getCommonAncestor(change);
      }
        
      // Gets the fully detailed change, so the handler can read the branch SHAs and flags set
      // above.
      final Change updatedChange = callHandler.rebaseChangeForUser(user, change, parentChange, commonAncestor);
      
      // Still inside the lock, so the detail reflects this rebase before another request for the
      // same id can start.
      setChangeDetail(user, updatedChange, limit, commitLimit);
      return updatedChange;
    }
  }

  /**
   * Merges after checking isRebaseNeeded. An optional body names a user to merge on behalf of.
   */
  @POST
  @ApiOperation(value = "Merges a change", nickname = "mergeChange", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 403, message = "Rebase needed."),
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND + "  " + NON_NUMERIC_LIMIT_TEXT),
      @ApiResponse(code = 500, message = "Change cannot be merged  (TODO:  Change this to a 403).") })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_MERGE)
  public Change mergeChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "For merging on behalf of someone else", required = false) final MergeChange mergeChange) throws Exception {
    // The full getChange path runs setChangeDetail, which sets isRebaseNeeded from the live source
    // branch head.
    Change change = getChange(user, changeId, null, null, null, "none", null, null, null, null);
    // Refused with 403 before any merge is attempted.
    if (change.isRebaseNeeded()) {
      throw new AppException(
              Status.FORBIDDEN.getStatusCode(), "RebaseNeeded",
              "Rebase needed for change " + changeId, null, null
              );
    }
    
    // mergeChange may be null when no body was sent.
    Change updatedChange = callHandler.mergeChangeForUser(user, changeId, mergeChange);
    // The merged change is no longer open, so the open-change checks in setChangeDetail are
    // skipped.
    setChangeDetail(user, updatedChange, limit, commitLimit);
    return updatedChange;
  }

  /**
   * Cherry-picks a change onto a destination branch. The change, the destination and the message
   * are resolved here before the handler creates the new change.
   */
  @POST
  @ApiOperation(value = "Cherry picks a change", nickname = "cherryPickChange", response = Change.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Destination branch null or empty."),
      @ApiResponse(code = 403, message = "Cherry pick not permitted, not allowed to cherry pick."),
      @ApiResponse(code = 404, message = "Change not found, destination branch not found.") })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_CHERRY_PICK)
  public Change cherryPickChange(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_LIMIT) final Integer limit,
      @ApiParam(value = CHANGE_COMMIT_LIMIT_PARAMETER_TEXT, required = false)  @QueryParam(PARAM_COMMIT_LIMIT) final Integer commitLimit,
      @ApiParam(value = "Cherry pick input", required = true) CherryPickChange cherryPickChange) throws Exception {
    // The change is loaded before the body is checked, so an unknown change id fails first.
    Change change = callHandler.getChangeForUser(user, changeId);
    
    // Reached after the change was loaded, so an unknown change id gives 404 even when the
    // destination is empty.
    if (Strings.isNullOrEmpty(cherryPickChange.getDestination())) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Destination branch cannot be null or empty.", null, null);
    }
    // Called only so a missing destination branch fails here. The returned branch is not used.
    gitCallHandler.getBranch(getBaseUrl(), change.getProject(), cherryPickChange.getDestination());
    
    // An empty string counts as missing, just like null.
    if (Strings.isNullOrEmpty(cherryPickChange.getMessage())) {
      // Without a message, the commit message of the change set commit is reused.
      Commit commit = gitCallHandler.getCommitBySha(getBaseUrl(), change.getProject(), change.getShas().getChangeSet());
      // The caller's CherryPickChange body is changed in place before it is handed to the handler.
      cherryPickChange.setMessage(commit.getMessage());
    }
    
    // The new change is the one returned by the handler, and it gets full detail.
    Change newChange = callHandler.cherryPickChange(user, change, cherryPickChange);
    setChangeDetail(user, newChange, limit, commitLimit);
    return newChange;
  }

  /**
   * Suggests reviewers for a change.
   */
  @GET
  @ApiOperation(value = "Suggests reviewers", nickname = "suggestReviewers", response = SuggestedReviewers.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Query is null or empty."),
      @ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500) })
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_SUGGEST_REVIEWERS)
  public SuggestedReviewers suggestReviewers(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Partial user name, full name, email or group to search for", required = true) @QueryParam(PARAM_QUERY) final String query,
      @ApiParam(value = "Maximum number of suggested reviewers to return", required = false) @QueryParam(PARAM_LIMIT) final int limit) throws Exception {
    // Rejected before the change is looked up.
    if (Strings.isNullOrEmpty(query)) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Query parameter '" + PARAM_QUERY + "' cannot be null or empty.", null, null);
    }
    // The primitive int limit is 0 when the query parameter is absent. That value is passed on
    // unchanged.
    return callHandler.getSuggestedReviewers(user, changeId, query, limit);
  }

  /**
   * Delegates to the handler.
   */
  @GET
  @ApiOperation(value = "Gets reviewers", nickname = "getReviewers", response = Reviewers.class)
  @ApiResponses(@ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500))
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_REVIEWERS)
  public Reviewers getReviewers(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId) throws Exception {
    // The documented 500 for a missing change comes from the handler.
    return callHandler.getReviewersForUser(user, changeId);
  }

  /**
   * Adds one reviewer and returns the reviewer list from the handler.
   */
  @POST
  @ApiOperation(value = "Adds a reviewer", nickname = "addReviewer", response = Reviewers.class)
  @ApiResponses({
      @ApiResponse(code = 400, message = "Reviewer is not valid for change."),
      @ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500) })
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_REVIEWERS)
  public Reviewers addReviewer(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Reviewer to add", required = true) final Reviewer reviewer) throws Exception {
    // Validity checks on the reviewer happen in the handler.
    return callHandler.addReviewerForUser(user, changeId, reviewer);
  }

  /**
   * Removes a reviewer named by account id from the path.
   */
  @DELETE
  @ApiOperation(value = "Deletes a reviewer", nickname = "deleteReviewer")
  @ApiResponses({
      @ApiResponse(code = 404, message = CHANGE_NOT_FOUND + "  Account ID is not a reviewer for change.") })
  @Path(PATH_DELETE_REVIEWER)
  public void deleteReviewer(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Account ID of reviewer to delete", required = true) @PathParam(PARAM_ACCOUNT_ID) final String accountId) throws Exception {
    // The account id is passed as the path string, not parsed here.
    callHandler.deleteReviewerForUser(user, changeId, accountId);
  }

  /**
   * Reads votes for a patch set. A null patch set is forwarded unchanged.
   */
  @GET
  @ApiOperation(value = "Gets votes", nickname = "getVotes", response = Votes.class)
  @ApiResponses(@ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500 + "  Invalid label or value (TODO:  Change this to 400)."))
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_VOTES)
  public Votes getVotes(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to get votes.  Default is current.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet) throws Exception {
    // Delegates to the handler.
    return callHandler.getVotesForUser(user, changeId, patchSet);
  }

  /**
   * Adds votes and returns the vote state from the handler.
   */
  @POST
  @ApiOperation(value = "Adds votes", nickname = "addVotes", response = Votes.class)
  @ApiResponses(@ApiResponse(code = 500, message = CHANGE_NOT_FOUND_500))
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(PATH_VOTES)
  public Votes addVotes(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to add votes.  Default is current.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Votes to add", required = true) final VotesPostEntity votes) throws Exception {
    // The body is forwarded unchanged.
    return callHandler.addVotesForUser(user, changeId, patchSet, votes);
  }

  /**
   * Publishes draft comments. The optional message comes from the query string, not from a body.
   */
  @POST
  @ApiOperation(value = "Publishes draft comments", nickname = "publish")
  @ApiResponses(@ApiResponse(code = 404, message = "Change or patch set not found."))
  @Path(PATH_PUBLISH)
  public void publish(@Context CurrentUser user,
      @ApiParam(value = CHANGE_ID_PARAMETER_TEXT, required = true) @PathParam(PARAM_CHANGE_ID) final String changeId,
      @ApiParam(value = "Patch set for which to publish comments.  Default is current.  Use " + PARAM_PATCH_SET + "=all to publish comments for all patch sets.", required = false) @QueryParam(PARAM_PATCH_SET) final String patchSet,
      @ApiParam(value = "Message", required = false) @QueryParam(PARAM_MESSAGE) final String message) throws Exception {
    // Delegates to the handler.
    callHandler.publishForUser(user, changeId, patchSet, message);
  }

  /**
   * Public so other code can get the same prefix used in the links built here.
   */
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * This compares the current branch heads, not the commits in the change. A null ancestor becomes
   * a 400.
   */
  private String getCommonAncestor(Change change) throws AppException, IOException, GitAPIException {
    // A missing branch fails with an AppException from getBranch, before any ancestor is computed.
    Branch sourceBranch = gitCallHandler.getBranch(getBaseUrl(), change.getProject(), change.getSourceBranch());
    Branch targetBranch = gitCallHandler.getBranch(getBaseUrl(), change.getProject(), change.getTargetBranch());

    // Uses the heads' commit SHAs. For example, if the source is at S9 and the target at T4, the
    // merge base of S9 and T4 is returned.
    String commonAncestor = gitCallHandler.getCommonAncestor(change.getProject(), sourceBranch.getCommit().getSha(), targetBranch.getCommit().getSha());
    if (commonAncestor == null) {
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "No common ancestor found for branches " + change.getSourceBranch() + " and " + change.getTargetBranch() + ".", null, null);
    }
    return commonAncestor;
  }

  /**
   * Reports whether any file of the change is marked conflicted. It returns false when file info
   * cannot be obtained because a branch is missing.
   */
  private boolean hasConflictedFiles(CurrentUser user, Change change) throws Exception {
    // File info already set on the change is reused. Otherwise it is computed against the current
    // common ancestor of the branch heads.
    List<File> files = change.getFiles();
    if (files == null) {
      try {
        String currentCommonAncestor = getCommonAncestor(change);

        // Only the file list is kept from the result, and that list is not stored on the change
        // here.
        files = callHandler.getChangeFileInfo(user, getBaseUrl(), change, currentCommonAncestor, null, null, null, null).getFiles();
      } catch (AppException e) {
        // A BranchNotFound error is absorbed and files stays null, so the method returns false.
        // Any other AppException is rethrown.
        handleGetBranchError(change, e);
      }
    }
    if (files != null) {
      for (File file: files) {
        // Only FileWithConflicts entries can mark a change as conflicted. Plain File entries are
        // ignored.
        if (file instanceof FileWithConflicts) {          
          // One conflicted file is enough. The loop stops at the first match.
          if (((FileWithConflicts) file).isConflicted()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Full detail with no diff base, no missing commits and no hidden files, as used after
   * state-changing operations.
   */
  private void setChangeDetail(CurrentUser user, Change change, Integer limit, Integer commitLimit) throws Exception {
    setChangeDetail(user, change, null, limit, commitLimit, false, false, false);
  }
  
  /**
   * Fills a Change with everything the responses show, in this order: open-change flags, the
   * change edit, subject and description from the edit, related changes, branch SHAs, file info,
   * the ancestor check, a second rebase check, then commits and hidden files. With minimal set,
   * only the change edit and branch SHAs are handled.
   */
  private void setChangeDetail(CurrentUser user, Change change, String diffBase, Integer limit, Integer commitLimit,
          boolean includeMissingCommits, boolean includeHiddenFiles, boolean minimal)
      throws Exception {
    if (!minimal) {
      // For closed changes the conflict, rebase and submit-block fields are not set by this
      // method.
      if (change.isOpen()) {
        // This early conflict flag can be overwritten below by files.getConflicted() when the file
        // info is computed.
        change.setConflicted(hasConflictedFiles(user, change));
        // This first check uses the SHAs already on the change, before the branch heads below are
        // re-read.
        change.setRebaseNeeded(isRebaseNeeded(change));
        // The merge-blocked message is fetched only when nothing shown here already blocks the
        // submit.
        if (change.isSubmittable() && !change.isConflicted() && !change.isRebaseNeeded()) {
          // For example, a submittable change that is neither conflicted nor behind its source
          // branch gets the handler's merge-blocked message, which may be null.
          change.setSubmitBlockedBy(callHandler.getMergeBlockedByMessage(user, change));
        }
      }
    }

    // The change edit is loaded even in minimal mode, because getChange and getChangeFiles read it
    // after this call.
    change.setChangeEdit(callHandler.getChangeEdit(user, change.getChangeId(), true));
    // The change edit is shown automatically only when the caller left showChangeEdit unset and
    // the edit is based on the current patch set. An explicit false from the caller is kept.
    if (change.getShowChangeEdit() == null && change.getChangeEdit() != null && change.getChangeEdit().getBasePatchSet().getNumber() == change.getCurrentPatchSet()) {
      change.setShowChangeEdit(true);
    }

    if (!minimal) {
      if (change.getChangeEdit() != null && Boolean.TRUE.equals(change.getShowChangeEdit())) {
        // Edit values replace the change's own values only when non-empty, so an edit without a
        // subject keeps the original subject.
        if (!Strings.isNullOrEmpty(change.getChangeEdit().getSubject())) {
          change.setSubject(change.getChangeEdit().getSubject());
        }
        if (!Strings.isNullOrEmpty(change.getChangeEdit().getDescription())) {
          change.setDescription(change.getChangeEdit().getDescription());
        }
      }

      // Calls without an index fill related changes. Calls with an index fill the lists below.
      change.setRelatedChanges(callHandler.getRelatedChanges(change, user));

      // Failures in this lookup and in getRelatedChanges propagate and fail the whole request.
      change.setSubmittedTogetherChanges(callHandler.getSubmittedTogether(change, user));

      // Only this lookup (index 0, conflicting reviews) is turned into a warning on failure. The
      // other getRelatedChanges calls propagate their exceptions.
      try {
        change.setConflictsWithChanges(callHandler.getRelatedChanges(change, user, 0));
      } catch (Exception e) {
        // Failing to find conflicting reviews only adds a warning to the change
        if (e.getMessage() != null && e.getMessage().contains("too many terms in query")) {
          // A query that is too large becomes this fixed warning. The original exception message
          // is dropped.
          change.addWarning("Too many files to determine list of conflicting reviews");
        } else {
          // Other failures keep their message, for example "Unexpected error occurred getting list
          // of conflicting reviews: timeout".
          StringBuilder errorMessage = new StringBuilder("Unexpected error occurred getting list of conflicting reviews");
          if (e.getMessage() != null) {
            errorMessage.append(": " + e.getMessage());
          }
          change.addWarning(errorMessage.toString());
        }
      }
      // Index 1 fills the cherry-pick list and index 2 the same-topic list.
      change.setCherryPickChanges(callHandler.getRelatedChanges(change, user, 1));
      change.setSameTopicChanges(callHandler.getRelatedChanges(change, user, 2));
    }

    // Changes without a target branch get no branch SHAs, no file info and no ancestor check.
    if (change.getTargetBranch() != null) {
      Branch targetBranch = null;
      Branch sourceBranch = null;
      
      // Created here so the head setters below never act on a null Shas. It also means callers can
      // read getShas() whenever the target branch is set.
      if (change.getShas() == null) {
        change.setShas(new Shas());
      }
      
      try {
        // The target branch is read for every change with a target branch, whether or not it is a
        // pull request.
        targetBranch = gitCallHandler.getBranch(getBaseUrl(), change.getProject(), change.getTargetBranch());
        change.getShas().setTargetBranchHead(targetBranch.getCommit().getSha());
      } catch (AppException e) {
        // If this throws BranchNotFound, handleGetBranchError will set warning
        // if appropriate.
        handleGetBranchError(change, e);
      }
      // Only pull requests with a source branch read it. For other changes sourceBranch stays
      // null, so currentCommonAncestor below is null too.
      if (change.isPullRequest() && change.getSourceBranch() != null) {
        try {
          sourceBranch = gitCallHandler.getBranch(getBaseUrl(), change.getProject(), change.getSourceBranch());
          change.getShas().setSourceBranchHead(sourceBranch.getCommit().getSha());
        } catch (AppException e) {
          // If this throws BranchNotFound, handleGetBranchError will set warning
          // if appropriate.
          handleGetBranchError(change, e);
        }
      }
      // When the target branch was not found, its BranchNotFound error was absorbed above, and
      // file info and ancestor checks are skipped entirely.
      if (targetBranch != null) {
        // Null unless a source branch was read, that is, for pull requests only. getCommonAncestor
        // reads both branch heads again and can throw a 400 when they share no history.
        String currentCommonAncestor = sourceBranch == null ? null : getCommonAncestor(change);
        if (!minimal) {
          // The start and mode arguments are null, so file info always begins at the first file.
          // limit and diffBase come from the caller.
          Files files = callHandler.getChangeFileInfo(user, getBaseUrl(), change, currentCommonAncestor, diffBase, limit, null, null);

          // Copies the per-file line statistics and totals from the Files result, so the Change
          // response carries them without a separate files call.
          change.setMinFileLinesAdded(files.getMinFileLinesAdded());
          change.setMinFileLinesDeleted(files.getMinFileLinesDeleted());
          change.setMaxFileLinesAdded(files.getMaxFileLinesAdded());
          change.setMaxFileLinesDeleted(files.getMaxFileLinesDeleted());
          change.setFiles(files.getFiles());
          // Lets clients know that limit cut the file list.
          change.setNotIncludedCount(files.getNotIncludedCount());
          change.setInsertions(files.getInsertions());
          change.setDeletions(files.getDeletions());
          // Replaces the earlier flag from hasConflictedFiles with the value from the file info
          // just computed.
          change.setConflicted(files.getConflicted());
        }

        // Done only for an open pull request whose source branch was found. currentCommonAncestor
        // is therefore non-null here, which the equals call below relies on.
        if (sourceBranch != null && change.isPullRequest() && change.isOpen()) {
          // The change set commit is read by SHA. It must be a merge commit with at least two
          // parents for the next step.
          Commit mergeCommit = gitCallHandler.getCommitBySha(getBaseUrl(), change.getProject(), change.getShas().getChangeSet());
          // The ancestor the change set was built on comes from its merge commit's first two
          // parents. This assumes the change set is a merge commit; get(1) throws if it has fewer
          // than two parents.
          String changeCommonAncestor = gitCallHandler.getCommonAncestor(change.getProject(), mergeCommit.getParents().get(0).getSha(), mergeCommit.getParents().get(1).getSha());
          // Recorded on the change even when it matches the current ancestor. getChangeFiles later
          // diffs against this stored value.
          change.getShas().setCommonAncestor(changeCommonAncestor);

          // A differing ancestor means one of the branches moved since the change set was created.
          // It sets only a flag; it does not fail the request.
          if (change.isOpen() && !currentCommonAncestor.equals(changeCommonAncestor)) {
            change.setCommonAncestorChanged(true);
          }
        }
      }
    }
    if (!minimal) {
      // Rebase need is computed again after the branch heads have been refreshed, and before
      // getCommits reads it for the missing-commit check.
      change.setRebaseNeeded(isRebaseNeeded(change));

      // Commit lists and hidden files are built only for pull requests. getCommits would reject a
      // change set that is not a merge commit.
      if (change.isPullRequest()) {
        // Always starts at the first commit. commitLimit caps the list, and the missing-commit
        // flag decides whether new source-branch commits are prepended.
        Commits commits = getCommits(change, includeMissingCommits, null, commitLimit);

        // Copies the page and the count of commits left out.
        change.setCommits(commits.getCommits());
        change.setNotIncludedCommitCount(commits.getNotIncludedCount());

        // Hidden-file detection fetches every listed commit with its files, so it is done only on
        // request.
        if (includeHiddenFiles) {
          // Hidden files are computed from the commits on this page only, so a commitLimit can
          // hide some of them.
          change.setHiddenFiles(getHiddenFiles(change, commits.getCommits()));
        }
      }
    }
  }

  /**
   * Shared handling for branch lookups: a missing branch becomes at most a warning, while other
   * errors still fail the request.
   */
  private void handleGetBranchError(Change change, AppException e) throws AppException {
    // Only a BranchNotFound error is absorbed. A warning is added just for open pull requests, and
    // every other AppException is rethrown.
    if (e.getCode().equals("BranchNotFound")) {
      // For a closed change or a regular review, a missing branch is ignored silently.
      if (change.isPullRequest() && change.isOpen()) {
        change.addWarning(e.getMessage());
      }
    } else {
      // Rethrows the same exception, so its status and code reach the client unchanged.
      throw e;
    }
  }

  /**
   * Compares the live source branch head with the source-branch SHA stored when the change set was
   * built.
   */
  private boolean isRebaseNeeded(Change change) throws IOException, GitAPIException, AppException {
    boolean rebaseNeeded = false;
    // Only open pull requests can need a rebase. For anything else this is always false.
    if (change.isOpen() && change.isPullRequest()) {
      try {
        // Reads branch.getSha() directly, whereas other code in this class reads
        // getCommit().getSha().
        Branch branch = gitCallHandler.getBranch(getBaseUrl(), change.getProject(), change.getSourceBranch());

        // A rebase is needed when the source branch head no longer matches the source-branch SHA
        // the change set was built from. A missing source branch leaves this false.
        rebaseNeeded = !branch.getSha().equals(change.getShas().getChangeSetSourceBranch());
      } catch (AppException e) {
        handleGetBranchError(change, e);
      }
    }
    // For example, a stored SHA of S1 with a head now at S3 gives true; a head still at S1 gives
    // false.
    return rebaseNeeded;
  }

  /**
   * Builds a page of pull request commits from the change set's merge commit, optionally with new
   * source-branch commits first. Then start and limit are applied and the commits left out are
   * counted.
   */
  private Commits getCommits(Change change, boolean includeMissingCommits, Integer start, Integer limit) throws Exception {
    // Requires change.getShas() to be set. setChangeDetail creates it for changes with a target
    // branch.
    Commit changeSetCommit = gitCallHandler.getCommitBySha(getBaseUrl(), change.getProject(), change.getShas().getChangeSet());
    List<GitObject> parents = changeSetCommit.getParents();
    // Only a merge commit (two or more parents) has commits to list here. A regular change gets a
    // 400 instead.
    if (parents.size() < 2) {
      // The 400 carries a null code.
      throw new AppException(Status.BAD_REQUEST.getStatusCode(), null, "Change " + change.getChangeId() + " is not a merge commit.", null, null);
    }
    // The commits shown are those between the common ancestor of the change set's first two
    // parents and its second parent.
    String commonAncestor = gitCallHandler.getCommonAncestor(change.getProject(), parents.get(0).getSha(), parents.get(1).getSha());
    // The second parent is the source side, so the list covers the commits it adds since the
    // common ancestor.
    List<Commit> commitList = gitCallHandler.findCommits(getBaseUrl(), change.getProject(), commonAncestor, parents.get(1).getSha());

    // The source branch is re-read only when the change is already flagged as needing a rebase.
    // This depends on isRebaseNeeded having been set on the change beforehand; setChangeDetail
    // sets it just before calling here.
    if (includeMissingCommits && change.isRebaseNeeded()) {
      // The source branch is re-read here. If its head has returned to the stored SHA, no commits
      // are added.
      Branch branch = gitCallHandler.getBranch(getBaseUrl(), change.getProject(), change.getSourceBranch());

      if (!branch.getSha().equals(change.getShas().getChangeSetSourceBranch())) {
        // For example, a stored source SHA S1 with the head now at S3 gives the commits after S1
        // up to S3.
        List<Commit> missingCommitList = gitCallHandler.findCommits(getBaseUrl(), change.getProject(), change.getShas().getChangeSetSourceBranch(), branch.getSha());
        for (Commit commit: missingCommitList) {
          // Each missing commit is flagged. getHiddenFiles relies on this flag to stop its walk.
          commit.setMissingFromPullRequest(Boolean.TRUE);
        }
        // Commits on the source branch since the change set was built are inserted at index 0 and
        // flagged, so they come before the pull request's own commits.
        commitList.addAll(0, missingCommitList);
      }
    }
    // A null or negative start is treated as 0. A null limit becomes -1, which means no limit.
    int startNumber = start != null && start.intValue() >= 0 ? start.intValue() : 0;
    int commitLimit = limit == null ? -1 : limit.intValue();
    List<Commit> limitedCommitList;
    // With start 0 and no limit the whole list is used as is. A limit of 0 is not "no limit":
    // start 0 and limit 0 on 25 commits gives an empty page, with 25 not included.
    if (startNumber == 0 && commitLimit < 0) {
      limitedCommitList = commitList;
    } else {
      // Example: 25 commits, start 10, limit 10 gives toIndex 20 and a page of 10. With start 10
      // and limit 50 the end index is capped at 25.
      int toIndex = commitLimit >= 0 && startNumber + commitLimit <= commitList.size() ? startNumber + commitLimit : commitList.size();
      // subList returns a view of commitList, not a copy.
      limitedCommitList = commitList.subList(startNumber, toIndex);
    }

    Commits commits = new Commits();
    // notIncludedCount stays null when the page reaches the end of the list.
    commits.setCommits(limitedCommitList);
    // Only commits after the returned page are counted as not included. For 25 commits, start 10
    // and a page of 10, the count is 25 - 10 - 10 = 5. Commits before start are never counted.
    if (limitedCommitList.size() < (commitList.size() - startNumber)) {
      commits.setNotIncludedCount(commitList.size() - limitedCommitList.size() - startNumber);
    }
    return commits;
  }

  /**
   * Finds files that were added in a pull request commit and deleted in a later one, so they never
   * appear in the final diff. The commit list is walked in reverse, tracking each added file's
   * commits until a delete reports them as hidden.
   */
  private List<HiddenFile> getHiddenFiles(Change change, List<Commit> commitList) throws RevisionSyntaxException, AppException, IOException, URISyntaxException, GitAPIException {
    // For example, if the walk meets commit X adding a.txt, then Y modifying it, then Z deleting
    // it, the result holds (a.txt, X) and (a.txt, Y).
    List<HiddenFile> hiddenFiles = new ArrayList<HiddenFile>();
    // Track files added by a commit that were not later deleted.
    Map<String, List<String>> addedFiles = new HashMap<String, List<String>>();

    // Commits are walked in reverse list order. Commits missing from the pull request were
    // prepended to the list by getCommits, so in reverse they come last, and the break below stops
    // the walk before any of them is read.
    for (Commit commit: Lists.reverse(commitList)) {
      // The stop is triggered by the first commit flagged as missing; commits after it in walk
      // order are not examined.
      if (commit.getMissingFromPullRequest() != null && commit.getMissingFromPullRequest()) {
        break;
      }
      // Need to get commit with files
      Commit commitWithDetail = gitCallHandler.getCommitByRefSpec(canonicalWebUrl, getBaseUrl(), change.getProject(), commit.getSha(), null, -1, null, null, false, null, null, null);
      List<File> files = commitWithDetail.getFiles();

      for (File file: files) {
        // Statuses are compared as exact lowercase strings. Other values, such as modified or
        // renamed, take the final branch.
        if ("added".equals(file.getStatus())) {
          // A file added again after a delete starts a new entry, because the delete removed the
          // old key.
          List<String> addedFileCommits = addedFiles.get(file.getFilename());
          if (addedFileCommits == null) {
            addedFileCommits = new ArrayList<String>();
            addedFiles.put(file.getFilename(), addedFileCommits);
          }
          // The SHA recorded is from the walked list entry, which is the same commit as
          // commitWithDetail.
          addedFileCommits.add(commit.getSha());
        } else if ("deleted".equals(file.getStatus())) {
          // A delete of a file never seen added on this walk is ignored.
          if (addedFiles.containsKey(file.getFilename())) {
            // Add each commit in which this file was added to the hiddenFiles list
            List<String> addedFileCommits = addedFiles.get(file.getFilename());
            for (String addedFileCommit: addedFileCommits) {
              // One HiddenFile per recorded commit, all with the same file name.
              HiddenFile hiddenFile = new HiddenFile();
              hiddenFile.setFilename(file.getFilename());
              hiddenFile.setCommit(addedFileCommit);
              hiddenFiles.add(hiddenFile);
              // This removes the same key on every pass of the inner loop. The loop keeps working
              // because it iterates the list it already holds, not the map.
              addedFiles.remove(file.getFilename());
            }
          }
        } else {
          // Any other status (neither "added" nor "deleted") is recorded only for a file already
          // tracked as added. Those commits are then reported as hidden too if the file is deleted
          // later.
          if (addedFiles.containsKey(file.getFilename())) {
            // Modifications are only recorded for files added earlier on this walk.
            List<String> addedFileCommits = addedFiles.get(file.getFilename());
            addedFileCommits.add(commit.getSha());
          } 
        }
      }
    }

    // Returns null rather than an empty list when nothing was hidden.
    return hiddenFiles.isEmpty() ? null : hiddenFiles;
  }
}
