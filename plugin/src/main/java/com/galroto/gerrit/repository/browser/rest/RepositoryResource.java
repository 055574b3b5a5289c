/*
 * Exposes a Git repository browser as a JAX-RS REST API under /2/repos/, covering repository
 * settings, rules.pl and quality gates, branches, rewrites, tags, refs, commits, notes, diffs,
 * blame, file contents, blobs, trees and archive downloads. Each endpoint method takes path and
 * query parameters and narrows a few of them, such as booleans from "1" or true and "zip" as the
 * default archive format. It then delegates to one of the injected handlers, passing the
 * repository key and usually baseUrl so that results can carry links. The only state is the set of
 * final fields filled by the constructor; request data lives in method parameters. A few endpoints
 * chain calls in a fixed order: getBranches may resolve "HEAD" through getDefaultBranch,
 * setDefaultBranch checks the branch through getBranch, and addNote and deleteNote read the note
 * through getNote before writing.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.DiffUtilities;
import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.annotations.DefaultCommitListLimit;
import com.galroto.gerrit.repository.browser.annotations.DefaultDiffContextLines;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.AddNote;
import com.galroto.gerrit.repository.browser.model.Blob;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Branches;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.Changes;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.Commits;
import com.galroto.gerrit.repository.browser.model.Contents;
import com.galroto.gerrit.repository.browser.model.Contributors;
import com.galroto.gerrit.repository.browser.model.CreateBranch;
import com.galroto.gerrit.repository.browser.model.CreateTag;
import com.galroto.gerrit.repository.browser.model.Diff;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.FileLines;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Links;
import com.galroto.gerrit.repository.browser.model.Note;
import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.galroto.gerrit.repository.browser.model.QualityGateName;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.References;
import com.galroto.gerrit.repository.browser.model.Repository;
import com.galroto.gerrit.repository.browser.model.Rewrites;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.galroto.gerrit.repository.browser.model.TagDetail;
import com.galroto.gerrit.repository.browser.model.Tags;
import com.galroto.gerrit.repository.browser.model.Tree;
import com.google.common.base.Strings;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RevisionSyntaxException;

/**
 * Git repository entry point.
 */
@Api(value="Repository", produces="application/json", consumes="application/json")
@Path("/2/repos/")
public class RepositoryResource {
	public static final String PATH = "/2/repos/";
	/**
	 * Names the path parameter that every route template below starts with; each endpoint hands
	 * the captured repository key unchanged to its handler.
	 */
	public static final String PARAM_REPO_KEY = "repo_key";
	/**
	 * Query key read only by download, where a missing or empty value becomes "zip".
	 */
	public static final String PARAM_FORMAT = "format";
	/**
	 * Path key for a branch name; the templates that use it capture the rest of the path with
	 * ".+", so names containing slashes arrive whole.
	 */
	public static final String PARAM_BRANCH_NAME = "branch_name";
	/**
	 * Path key in PATH_GET_TAG, shared by getTag, createTag and deleteTag.
	 */
	public static final String PARAM_TAG_NAME = "tag_name";
	/**
	 * Path key for PATH_GET_TAG_BY_SHA; that template has no regex, so the value is exactly one
	 * path segment.
	 */
	public static final String PARAM_TAG_SHA = "tag_sha";
	/**
	 * Path key in the commit, note, blob and tree templates; each of them captures a single
	 * segment, so the value cannot contain a slash.
	 */
	public static final String PARAM_SHA = "sha";
	/**
	 * Serves both as a path key in the commits-by-refspec routes and as a query key for commits,
	 * file search, blame, file lines, file diff, contents, raw data and downloads; in every case
	 * the string goes to the handler as given.
	 */
	public static final String PARAM_REFSPEC = "refspec";
	/**
	 * Path key in the contents, raw and download routes, where ".+" lets it span folders, and also
	 * a query key in getCommits.
	 */
	public static final String PARAM_FILE_PATH = "file_path";
	/**
	 * Optional query key of both compare endpoints; the compare branch itself comes from the path.
	 */
	public static final String PARAM_BASE_BRANCH = "base_branch";
	/**
	 * Path key captured after "branches/compare/" or "branches/compare-files/".
	 */
	public static final String PARAM_COMPARE_BRANCH = "compare_branch";
	/**
	 * One query key with two meanings: compareBranchFiles tests it against MODE_COMPARE_HEADS,
	 * while getBlame tests it against MODE_MINIMAL.
	 */
	public static final String PARAM_MODE = "mode";
	/**
	 * Any other mode value, a missing one included, makes compareBranchFiles pass false for the
	 * head-to-head comparison.
	 */
	public static final String MODE_COMPARE_HEADS = "compareHeads";
	/**
	 * Matched exactly and case-sensitively; only this value drops file lines from the blame
	 * response.
	 */
	public static final String MODE_MINIMAL = "minimal";
	/**
	 * Second refspec for getCommitDiff and getFileDiff; forwarded as given, or null when absent.
	 */
	public static final String PARAM_REFSPEC_2 = "refspec_2";
	/**
	 * Passed as a raw string to the file diff handler; the Swagger text names "sidebyside" as the
	 * only special value.
	 */
	public static final String PARAM_DIFF_TYPE = "diff_type";
	/**
	 * Forwarded to compareBranches as the raw string; this class does not interpret "0" or "1".
	 */
	public static final String PARAM_INCLUDE_DIVERGENCE = "include_divergence";
	/**
	 * Read by getBranches, where the exact value "HEAD" is swapped for the full name of the
	 * configured default branch.
	 */
	public static final String PARAM_DEFAULT_BRANCH = "default_branch";
	/**
	 * Raw string passed to both content listing handlers; the documented values are "0" and "1".
	 */
	public static final String PARAM_COLLAPSE_EMPTY_DIRS = "collapse_empty_dirs";
	/**
	 * Bound to a primitive boolean in the content endpoints, so an absent parameter yields false.
	 */
	public static final String PARAM_OMIT_LAST_COMMIT = "omit_last_commit";
	/**
	 * Raw string passed to the getCommits handler; documented as ignored when file_path is absent.
	 */
	public static final String PARAM_FOLLOW_RENAMES = "follow_renames";
	public static final String PARAM_REF = "ref";   
	/**
	 * Path key for getRef; ".+" lets the value include slashes, as full ref names do.
	 */
	public static final String PARAM_REF_NAME = "ref_name";
	/**
	 * Query key in compareBranches and getCommits, forwarded as given.
	 */
	public static final String PARAM_START_SHA = "start_sha";
	/**
	 * Query key read only by getCommits.
	 */
	public static final String PARAM_STOP_SHA = "stop_sha";
	/**
	 * Zero-based offset for the branch, rewrite and tag listings; getBranches and getRewrites
	 * treat a null value as 0 when building next links.
	 */
	public static final String PARAM_START = "start";
	/**
	 * Query key whose Java type differs by endpoint: Integer for listings, file lists, file search
	 * and file diffs, but String for compareBranches and getCommits, where the handler parses it
	 * against the configured default.
	 */
	public static final String PARAM_LIMIT = "limit";
	/**
	 * Read by findFiles; only an explicit false turns case sensitivity off.
	 */
	public static final String PARAM_CASE_SENSITIVE = "case_sensitive";
	/**
	 * The query key is "context", not the constant's name; getCommitByRefSpec, getCommitDiff and
	 * getFileDiff all read it as a string and pair it with defaultDiffContextLines.
	 */
	public static final String PARAM_DIFF_CONTEXT_LINES = "context";
	/**
	 * Raw string forwarded by getCommitDiff and getFileDiff.
	 */
	public static final String PARAM_IGNORE_WHITESPACE = "ignore_whitespace";
	/**
	 * These three values only feed the Swagger allowableValues lists; the endpoints pass
	 * ignore_whitespace on without comparing it to them.
	 */
	public static final String IGNORE_WHITESPACE_NONE = "none";
	public static final String IGNORE_WHITESPACE_ALL = "all";
	public static final String IGNORE_WHITESPACE_TRAILING = "trailing";
	/**
	 * Camel-case query keys, unlike the rest; both are passed as strings, so non-numeric input
	 * reaches the handler, which the 400 responses document.
	 */
	public static final String PARAM_FIRST_LINE = "firstLine";
	public static final String PARAM_LAST_LINE = "lastLine";
	/**
	 * Read only by getBlame, the one getFileLines call in this class that passes an oldest SHA.
	 */
	public static final String PARAM_OLDEST = "oldest";
	/**
	 * Raw string passed to the getTree handler.
	 */
	public static final String PARAM_RECURSIVE = "recursive";
	/**
	 * Raw string passed to the getCommits handler.
	 */
	public static final String PARAM_LIST_BRANCHES = "list_branches";
	/**
	 * Raw string passed to the getCommitByRefSpec handler together with the context lines it
	 * governs.
	 */
	public static final String PARAM_PATCHES = "patches";
	/**
	 * Read as a raw string by getCommitByRefSpec but compared with "1" by compareBranchFiles.
	 */
	public static final String PARAM_STATS = "stats";
	/**
	 * Bound to a Boolean in compareBranchFiles; null counts as false.
	 */
	public static final String PARAM_INCLUDE_CONFLICTS = "include_conflicts";
	/**
	 * Boolean query key on getBranches and getBranch; only Boolean.TRUE triggers setPullRequests.
	 */
	public static final String PARAM_INCLUDE_PULL_REQUESTS = "include_pull_requests";
	/**
	 * Takes "all", ACTIVE or MERGED; the last two need default_branch, which getBranches enforces
	 * with a 400.
	 */
	public static final String PARAM_INCLUDE_BRANCHES = "include_branches";
	/**
	 * Forwarded raw to the branch handler and echoed into the next link when non-empty.
	 */
	public static final String PARAM_SORT_BY = "sort_by";
	/**
	 * Compared with include_branches through equals, so the match is exact and case-sensitive.
	 */
	public static final String ACTIVE = "active";
	public static final String MERGED = "merged";
	public static final String NAME = "name";
	public static final String PARAM_NOTES_REF = "notes_ref";
	/**
	 * Read only by addNote; anything but an explicit true makes it refuse to overwrite.
	 */
	public static final String PARAM_REPLACE_EXISTING = "replace_existing";
	/**
	 * Templates declared as "{name:.+}" match across slashes, so values such as "feature/login" or
	 * "src/main/App.java" arrive whole in one parameter. Templates without a regex match a single
	 * path segment only.
	 */
	public static final String PATH_GET_REPOSITORY = "{" + PARAM_REPO_KEY + "}/";
	/**
	 * GET and POST share this template, one reading and one writing the parameter map.
	 */
	public static final String PATH_GET_REPOSITORY_PARAMS = "{" + PARAM_REPO_KEY + "}/params/";
	/**
	 * One template for three verbs: GET reads, POST writes and DELETE clears the rules.pl content.
	 */
	public static final String PATH_GET_RULES_PL_FILE = "{" + PARAM_REPO_KEY + "}/rules.pl";
	/**
	 * GET, POST and DELETE share this template; its DELETE goes through setRulesPl rather than a
	 * gate-specific call.
	 */
	public static final String PATH_GET_QUALITY_GATE = "{" + PARAM_REPO_KEY + "}/qualityGate";
	/**
	 * Uses the singular "branch/" prefix, so it does not compete with the "branches/" routes.
	 */
	public static final String PATH_GET_DEFAULT_BRANCH = "{" + PARAM_REPO_KEY + "}/branch/default/";
	/**
	 * PUT target of setDefaultBranch; ".+" keeps slashes in the branch name.
	 */
	public static final String PATH_SET_DEFAULT_BRANCH = "{" + PARAM_REPO_KEY + "}/branch/default/{" + PARAM_BRANCH_NAME + ":.+}";
	/**
	 * Handled by getFileDiff; the file path follows "contents/diff/" and may contain slashes.
	 */
	public static final String PATH_GET_FILE_DIFF = "{" + PARAM_REPO_KEY + "}/contents/diff/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * List route for getBranches; the branch detail routes add a name after "branches/".
	 */
	public static final String PATH_GET_BRANCHES = "{" + PARAM_REPO_KEY + "}/branches/";
	/**
	 * GET listing for getRewrites, paged by start and limit.
	 */
	public static final String PATH_GET_REWRITES = "{" + PARAM_REPO_KEY + "}/rewrites/";
	/**
	 * DELETE target of deleteRewrite; the branch name may hold slashes because of ".+".
	 */
	public static final String PATH_DELETE_REWRITE = "{" + PARAM_REPO_KEY + "}/rewrites/{" + PARAM_BRANCH_NAME + ":.+}";
	/**
	 * JAX-RS matches templates with more literal characters first. The "branches/compare/" and
	 * "branches/compare-files/" routes therefore win over PATH_GET_BRANCH, and a branch whose name
	 * begins with "compare/" or "compare-files/" cannot be reached through the branch detail
	 * routes.
	 */
	public static final String PATH_COMPARE_BRANCHES = "{" + PARAM_REPO_KEY + "}/branches/compare/{" + PARAM_COMPARE_BRANCH + ":.+}";
	/**
	 * Handled by compareBranchFiles; as with compare, the base branch comes from the query.
	 */
	public static final String PATH_COMPARE_BRANCH_FILES = "{" + PARAM_REPO_KEY + "}/branches/compare-files/{" + PARAM_COMPARE_BRANCH + ":.+}";
	/**
	 * GET, POST and DELETE share this template for branch detail, creation and deletion.
	 */
	public static final String PATH_GET_BRANCH = "{" + PARAM_REPO_KEY + "}/branches/{" + PARAM_BRANCH_NAME + ":.+}";
	/**
	 * List route for getTags.
	 */
	public static final String PATH_GET_TAGS = "{" + PARAM_REPO_KEY + "}/tags/";
	/**
	 * GET, POST and DELETE share this template for tag detail, creation and deletion.
	 */
	public static final String PATH_GET_TAG = "{" + PARAM_REPO_KEY + "}/tags/{" + PARAM_TAG_NAME + ":.+}";
	/**
	 * Uses its own "tag-by-sha/" prefix, so a SHA never collides with a tag name under "tags/".
	 */
	public static final String PATH_GET_TAG_BY_SHA = "{" + PARAM_REPO_KEY + "}/tag-by-sha/{" + PARAM_TAG_SHA + "}/";
	/**
	 * List route for getCommits; every filter arrives as a query parameter.
	 */
	public static final String PATH_GET_COMMITS = "{" + PARAM_REPO_KEY + "}/commits/";
	/**
	 * The SHA occupies a single segment and getCommitBySha forwards it as given.
	 */
	public static final String PATH_GET_COMMIT_BY_SHA = "{" + PARAM_REPO_KEY + "}/commits/{" + PARAM_SHA + "}/";
	public static final String PATH_GET_COMMIT_NOTES = "{" + PARAM_REPO_KEY + "}/commit-notes/{" + PARAM_SHA + "}/";
	/**
	 * GET, POST and DELETE share this template for reading, adding and removing a commit's note.
	 */
	public static final String PATH_GET_NOTES = "{" + PARAM_REPO_KEY + "}/notes/{" + PARAM_SHA + "}/";
	/**
	 * The refspec takes the rest of the path, so a branch name such as feature/x fits in one
	 * parameter.
	 */
	public static final String PATH_GET_COMMIT_BY_REFSPEC = "{" + PARAM_REPO_KEY + "}/commits-by-refspec/{" + PARAM_REFSPEC + ":.+}";
	/**
	 * Likewise, "commits-by-refspec/diff/" outranks PATH_GET_COMMIT_BY_REFSPEC, so a refspec
	 * beginning with "diff/" is routed to getCommitDiff.
	 */
	public static final String PATH_GET_COMMIT_DIFF = "{" + PARAM_REPO_KEY + "}/commits-by-refspec/diff/{" + PARAM_REFSPEC + ":.+}";
	/**
	 * List route for getRefs; it takes no paging parameters.
	 */
	public static final String PATH_GET_REFS = "{" + PARAM_REPO_KEY + "}/refs/";
	/**
	 * Detail route for getRef.
	 */
	public static final String PATH_GET_REF = "{" + PARAM_REPO_KEY + "}/refs/{" + PARAM_REF_NAME + ":.+}";
	/**
	 * Serves getRawFileData; the file path may span folders.
	 */
	public static final String PATH_GET_RAW_FILE_DATA = "{" + PARAM_REPO_KEY + "}/raw/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * Archive route; refspec and format come from the query.
	 */
	public static final String PATH_DOWNLOAD = "{" + PARAM_REPO_KEY + "}/download/";
	/**
	 * Per-file route for downloadFile.
	 */
	public static final String PATH_DOWNLOAD_FILE = "{" + PARAM_REPO_KEY +"}/download/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * Route for getContributors.
	 */
	public static final String PATH_GET_CONTRIBUTORS = "{" + PARAM_REPO_KEY +"}/contributors/";
	/**
	 * The blame, file-lines, files and diff templates under "contents/" outrank PATH_GET_CONTENTS
	 * for the same reason. A top-level directory with one of those names is served by those
	 * endpoints instead of by getContents.
	 */
	public static final String PATH_GET_BLAME = "{" + PARAM_REPO_KEY + "}/contents/blame/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * Route for getFileLines.
	 */
	public static final String PATH_GET_FILE_LINES = "{" + PARAM_REPO_KEY + "}/contents/file-lines/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * Route for findFiles; the captured value is a partial path to match, not necessarily an
	 * existing file.
	 */
	public static final String PATH_FIND_FILES = "{" + PARAM_REPO_KEY + "}/contents/files/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * Root listing with no path, served by getRootContents.
	 */
	public static final String PATH_GET_ROOT_CONTENTS = "{" + PARAM_REPO_KEY + "}/contents/";
	/**
	 * Catch-all under "contents/" for getContents.
	 */
	public static final String PATH_GET_CONTENTS = "{" + PARAM_REPO_KEY + "}/contents/{" + PARAM_FILE_PATH + ":.+}";
	/**
	 * Single-segment blob SHA for getBlob.
	 */
	public static final String PATH_GET_BLOB = "{" + PARAM_REPO_KEY + "}/blobs/{" + PARAM_SHA + "}/";
	/**
	 * Single-segment tree SHA for getTree; recursive comes from the query.
	 */
	public static final String PATH_GET_TREE = "{" + PARAM_REPO_KEY + "}/trees/{" + PARAM_SHA + "}/";
	/**
	 * Advertised as the default for notes_ref. This class passes a missing notes_ref through as
	 * null.
	 */
	public static final String NOTES_REF_DEFAULT = "refs/notes/commits";
	public static final String NOTES_REF_TAGS = "refs/notes/tags";
	
	/**
	 * Swagger parameter descriptions; they are constants because annotation values must be
	 * compile-time constant expressions.
	 */
	private static final String REPOSITORY_PARAM_TEXT = "Repository";
	private static final String BRANCH_NAME_PARAM_TEXT = "Branch name";
	private static final String TAG_NAME_PARAM_TEXT = "Tag name";
	private static final String INCLUDE_PULL_REQUESTS_PARAM_TEXT = "Include pull requests";
	private static final String COMPARE_BRANCH_PARAM_TEXT = "Compare branch";
	private static final String BASE_BRANCH_PARAM_TEXT = "Base branch";
	private static final String COMMIT_LIMIT_PARAM_TEXT = "Maximum number of commits to return";
	/**
	 * Describes the limit on compareBranchFiles and getCommitByRefSpec; the notIncludedCount it
	 * mentions is filled in by the handlers.
	 */
	private static final String FILE_LIMIT_PARAM_TEXT = "Maximum number of files to return (if the limit causes some files to not be returned, the response will include a notIncludedCount)";
	private static final String START_SHA_PARAM_TEXT = "SHA of the first commit to include in the response";
	private static final String COMMIT_SHA_PARAM_TEXT = "Commit SHA";
	private static final String FILE_PATH_PARAM_TEXT = "File path";
	/**
	 * Shared by both content listing endpoints.
	 */
	private static final String COLLAPSE_EMPTY_DIRECTORIES_PARAM_TEXT = "Collapse empty directories (If collapse_empty_dirs=1, empty directories will be collapsed)";
	private static final String OMIT_LAST_COMMIT_PARAM_TEXT = "Omit last commit information (if omit_last_commit=true, then last commit information is not included)";
	private static final String CONTENT_REFSPEC_PARAM_TEXT = "Refspec for which to get content (if not specified, default branch is used)";
	
	private static final String INVALID_REPOSITORY = "Invalid repository.";
	private static final String INVALID_PAYLOAD = "Invalid payload.";
	private static final String UNABLE_TO_WRITE_TO_META_CONFIG = "Unable to write to ref/meta/config.";
	private static final String BRANCH_NOT_FOUND = "Branch not found.";
	private static final String TAG_NOT_FOUND = "Tag not found.";
	private static final String NOT_AUTHORIZED = "Not authorized.";
	private static final String COMMIT_SHA_NOT_FOUND = "Commit SHA not found.";
	private static final String NON_NUMERIC_CONTEXT = "Non-numeric context.";
	private static final String FILE_OR_REFSPEC_NOT_FOUND = "File or refspec not found.";
	/**
	 * Shown as notes on both content listing endpoints, whose omit_last_commit defaults to false.
	 */
	private static final String OMIT_LAST_COMMIT_WARNING = "WARNING: Specifying omit_last_commit=false (or omitting this parameter) may have performance implications.";
	
	/**
	 * canonicalWebUrl goes unchanged to handlers that take it, while baseUrl, derived from it in
	 * the constructor, prefixes every link built here.
	 */
	private final String canonicalWebUrl;
	/**
	 * Holds the REST API root ending in "2/"; the constructor derives it, and the paging code
	 * joins it with "repos/" and the key.
	 */
	private final String baseUrl;
	/**
	 * Injected fallback page size; compareBranches and getCommits pass it beside the raw limit
	 * string.
	 */
	private final int defaultCommitListLimit;
	/**
	 * Injected fallback context; getCommitByRefSpec, getCommitDiff and getFileDiff pass it beside
	 * the raw context string.
	 */
	private final int defaultDiffContextLines;
	
	/**
	 * Main delegate for git reads, listings and file data; the rewrites handler also receives it
	 * as an argument.
	 */
	private final GitCallHandler callHandler;
	/**
	 * Used only for reading and writing repository parameters.
	 */
	private final TeamForgeCallHandler tfHandler;
	/**
	 * Lists rewrites for a user and deletes them permanently.
	 */
	private final RewritesHandler rewritesHandler;
	/**
	 * Handles branch and tag creation and deletion, the per-user canDelete checks and the default
	 * branch change.
	 */
	private final BranchTagHandler branchTagHandler;
	/**
	 * Used only by setPullRequests.
	 */
	private final ChangeHandler changeHandler;
	/**
	 * Serves the rules.pl and quality gate endpoints, both DELETE routes included.
	 */
	private final QualityGateHandler qualityGateHandler;
	/**
	 * Instance used only by getCommitDiff; getFileDiff instead calls the static validateDiffSize
	 * on the class.
	 */
	private final DiffUtilities diffUtilities;
	/**
	 * Reads, adds and deletes commit notes for the three note endpoints.
	 */
	private final NotesHandler notesHandler;
	
	/**
	 * Guice supplies every argument; the two Integer values are unboxed into int fields, so their
	 * bindings must not be null.
	 */
	@Inject
	public RepositoryResource(@CanonicalWebUrl String canonicalWebUrl, @DefaultCommitListLimit Integer defaultCommitListLimit,
			@DefaultDiffContextLines Integer defaultDiffContextLines, GitCallHandler callHandler, RewritesHandler rewritesHandler,
			BranchTagHandler branchTagHandler, TeamForgeCallHandler teamForgeCallHandler, ChangeHandler changeHandler,
			QualityGateHandler qualityGateHandler, DiffUtilities diffUtilities, NotesHandler notesHandler) {
		// The handlers are stored as received, and no call is made on them during construction.
		this.callHandler = callHandler;
		this.rewritesHandler = rewritesHandler;
		this.branchTagHandler = branchTagHandler;
		this.tfHandler = teamForgeCallHandler;
		this.changeHandler = changeHandler;
		this.qualityGateHandler = qualityGateHandler;
		this.canonicalWebUrl = canonicalWebUrl;
		this.diffUtilities = diffUtilities;
		this.notesHandler = notesHandler;
		// Every "/gerrit/" in the web URL is replaced by "/git/api/", then "2/" is appended. A URL
		// ending in "/gerrit/" thus yields one ending in "/git/api/2/", while a URL without that
		// segment keeps its form and just gains "2/".
		this.baseUrl = new StringBuilder(canonicalWebUrl.replace(
				"/gerrit/", "/git/api/")).append(
						"2").append("/").toString();
		// Auto-unboxing happens here, so a null Integer would throw NullPointerException at
		// construction.
		this.defaultCommitListLimit = defaultCommitListLimit;
		this.defaultDiffContextLines = defaultDiffContextLines;
	}
	
	/**
	 * Every handler call receives this prefix, and next links append "repos/<repo_key>/..." to it.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Returns the injected URL unchanged, without the rewrite that produced baseUrl.
	 */
	public String getCanonicalWebUrl() {
		return canonicalWebUrl;
	}
	
	/**
	 * Read-only and without user context: the handler gets only the link prefix and the key.
	 */
	@GET
	@ApiOperation(value="Gets repository data", nickname="getRepository", response=Repository.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_REPOSITORY)
	public Repository getRepository(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws AppException, IOException {
		return callHandler.getRepository(getBaseUrl(), repoKey);
	}
	
	/**
	 * Returns each parameter name with its collection of values; no user is passed, unlike the
	 * POST on the same route.
	 */
	@GET
	@ApiOperation(value="Gets repository parameters", nickname="getRepositoryParameters", response=Map.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_REPOSITORY_PARAMS)
	public Map<String, Collection<String>> getRepositoryParameters(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws AppException {
		return tfHandler.getRepositoryParameters(repoKey);
	}
	
	/**
	 * The JSON body is bound to the map and passed with the current user, leaving any
	 * authorization to the handler.
	 */
	@POST
	@ApiOperation(value="Sets repository parameters", nickname="setRepositoryParameters")
	@ApiResponses(value={@ApiResponse(code=400, message=INVALID_PAYLOAD), @ApiResponse(code=403, message=INVALID_REPOSITORY)})
	@Consumes(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_REPOSITORY_PARAMS)
	public void setRepositoryParameters(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Repository parameters", required=true) Map<String, Collection<String>> params) throws AppException {
		tfHandler.setRepositoryParameters(user, repoKey, params);
	}
		
	/**
	 * Although declared as XML, the handler's string is returned as it is; this method does no
	 * conversion.
	 */
	@GET
	@ApiOperation(value="Gets rules.pl content", nickname="getRulesPl", response=String.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_XML)
	@Path(PATH_GET_RULES_PL_FILE)
	public String getRulesPl(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws AppException {
		return qualityGateHandler.getRulesPl(repoKey);
	}
	
	/**
	 * The raw request body is bound as the rules.pl text and handed to the write with no checks in
	 * this class.
	 */
	@POST
	@ApiOperation(value="Sets rules.pl content", nickname="setRulesPl")
	@ApiResponses(value={@ApiResponse(code=400, message=INVALID_PAYLOAD), @ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
			@ApiResponse(code=500, message=UNABLE_TO_WRITE_TO_META_CONFIG)})
	@Consumes(MediaType.APPLICATION_XML)
	@Path(PATH_GET_RULES_PL_FILE)
	public void setRulesPl(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="rules.pl content", required=true) String rulesPl) throws AppException {
		qualityGateHandler.setRulesPl(user, repoKey, rulesPl);
	}
	
	/**
	 * Shares the rules.pl route with GET and POST and, like deleteQualityGate, writes null
	 * content.
	 */
	@DELETE
	@ApiOperation(value="Deletes rules.pl file", nickname="deleteRulesPl")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
		@ApiResponse(code=500, message=UNABLE_TO_WRITE_TO_META_CONFIG)})
	@Path(PATH_GET_RULES_PL_FILE)
	public void deleteRulesPl(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws Exception {
		// Deletion is expressed as writing null rules.pl content through the same setter used for
		// updates.
		qualityGateHandler.setRulesPl(user, repoKey, null);
	}

	/**
	 * Returns the gate information computed by the quality gate handler for this repository.
	 */
	@GET
	@ApiOperation(value="Gets quality gate for repository", nickname="getQualityGate", response=QualityGateInfo.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_QUALITY_GATE)
	public QualityGateInfo getQualityGate(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws Exception {
		return qualityGateHandler.getQualityGate(repoKey);
	}
   
	/**
	 * Only the gate's name crosses into the handler, together with the user for its permission
	 * check.
	 */
	@POST
	@ApiOperation(value="Sets quality gate for repository", nickname="setQualityGate")
	@ApiResponses(value={@ApiResponse(code=400, message=INVALID_PAYLOAD), @ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED)})
	@Path(PATH_GET_QUALITY_GATE)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public void setQualityGate(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Quality gate", required=true) QualityGateName ruleName) throws Exception {
		// Only the name from the payload is forwarded.
		qualityGateHandler.setQualityGate(user, repoKey, ruleName.getName());
	}

	/**
	 * Shares the qualityGate route with GET and POST.
	 */
	@DELETE
	@ApiOperation(value="Deletes quality gate for repository", nickname="deleteQualityGate")
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED))
	@Path(PATH_GET_QUALITY_GATE)
	public void deleteQualityGate(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws Exception {
		// This clears the gate with the same null rules.pl write as deleteRulesPl, so the two
		// DELETE endpoints have the same effect.
		qualityGateHandler.setRulesPl(user, repoKey, null);
	}
	
	/**
	 * Neither user nor base URL is passed; the handler works from the repository key alone.
	 */
	@GET
	@ApiOperation(value="Gets repository contributor list", nickname="getContributors", response=Contributors.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_CONTRIBUTORS)
	public Contributors getContributors(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws Exception {
		return callHandler.getContributors(repoKey);
	}
	
	/**
	 * Builds one page of branches, optionally with divergence data against a default branch and
	 * with pull requests, and adds a next link when more branches remain.
	 */
	@GET
	@ApiOperation(value="Gets branch list", nickname="getBranches", response=Branches.class, notes="If a 'default_branch' is given, response will include divergence statistics between each branch and the default branch.\n\n" +
			"If include_pull_requests=true, response will include all pull requests for each branch")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=BRANCH_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_BRANCHES)
	public Branches getBranches(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Maximum number of branches to return", required=false) @QueryParam(PARAM_LIMIT) Integer limit,
			@ApiParam(value="Zero-based index of branch to start with", required=false, defaultValue="0") @QueryParam(PARAM_START) Integer start,
			@ApiParam(value="Default branch.  If provided, branch divergence information will be included in response.  Value can be a branch name or 'HEAD' to use the Gerrit HEAD branch.", required=false) @QueryParam(PARAM_DEFAULT_BRANCH) String defaultBranch,
			@ApiParam(value="Include branches", allowableValues="all, " + ACTIVE + ", " + MERGED, required=false, defaultValue="all") @QueryParam(PARAM_INCLUDE_BRANCHES) String includeBranches,
			@ApiParam(value="Sort by", allowableValues="date, name", required=false, defaultValue="date") @QueryParam(PARAM_SORT_BY) String sortBy,
			@ApiParam(value=INCLUDE_PULL_REQUESTS_PARAM_TEXT, required=false, defaultValue="false") @QueryParam(PARAM_INCLUDE_PULL_REQUESTS) Boolean pullRequests) throws Exception {
		// "HEAD" is resolved to the full name of the configured default branch before the
		// parameters are validated. A request that is then rejected still pays for this lookup.
		String dftBranch = null;
		// Only the exact, case-sensitive "HEAD" is resolved, by calling the public
		// getDefaultBranch endpoint method with the same user.
		if ("HEAD".equals(defaultBranch)) {
			dftBranch = getDefaultBranch(user, repoKey).getFullname();
		} else {
			// Any other value, null or empty included, reaches the handler as given.
			dftBranch = defaultBranch;
		}
		// This check reads the raw parameter, not the resolved dftBranch, so "HEAD" satisfies it.
		// The active and merged filters need a branch to measure against, so requesting them
		// without one is a 400.
		if (Strings.isNullOrEmpty(defaultBranch) && (ACTIVE.equals(includeBranches) || MERGED.equals(includeBranches))) {
			// The status is 400 and the message names both parameters; for example
			// include_branches=merged with no default_branch is rejected here.
			throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), null, PARAM_DEFAULT_BRANCH + " must be provided if " + PARAM_INCLUDE_BRANCHES + " is '" + ACTIVE + "' or '" + MERGED + "'.", null, null);
		}
		// The handler receives the resolved name, so "HEAD" itself never reaches it.
		final Branches branches = callHandler.getBranches(getBaseUrl(), repoKey, limit, start, dftBranch, includeBranches, sortBy);
		
		// include_pull_requests that is null or false skips the change lookups entirely.
		if (Boolean.TRUE.equals(pullRequests)) {
			setPullRequests(user, repoKey, branches);
		}
		
		// A next link is added only when the handler reports branches left out of this page.
		if (branches.getNotIncludedCount() != null && branches.getNotIncludedCount() > 0) {
			final Links links = new Links();
			// A missing start counts as 0. Example: start=20 with 10 branches returned gives a
			// next link with start=30.
			final int startNumber = start == null ? 0 : start;
			final int newStart = startNumber + branches.getBranches().size();
			final StringBuilder next = new StringBuilder(baseUrl + "repos/" + repoKey + "/branches?start=" + newStart + "&limit=" + limit);
			// The raw default_branch is echoed, not dftBranch, so a first request made with "HEAD"
			// resolves HEAD again on every following page.
			if (!Strings.isNullOrEmpty(defaultBranch)) {
				next.append("&" + PARAM_DEFAULT_BRANCH + "=" + defaultBranch);
			}
			if (!Strings.isNullOrEmpty(includeBranches)) {
				next.append("&" + PARAM_INCLUDE_BRANCHES + "=" + includeBranches);
			}
			if (!Strings.isNullOrEmpty(sortBy)) {
				next.append("&" + PARAM_SORT_BY + "=" + sortBy);
			}
			// include_pull_requests is carried into the next link only when the caller supplied
			// it.
			if (pullRequests != null) {
				next.append("&" + PARAM_INCLUDE_PULL_REQUESTS + "=" + pullRequests);
			}
			// The link object is created only for incomplete pages; a complete page is returned
			// without _links.
			links.setNext(new Link(next.toString()));
			branches.set_links(links);
		}
		return branches;
	}
	
	/**
	 * Returns one page of rewrites visible to the calling user, with a next link when some were
	 * left out.
	 */
	@GET
	@ApiOperation(value="Gets branch rewrite list", nickname="getRewrites", response=Rewrites.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_REWRITES)
	public Rewrites getRewrites(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Maximum number of rewrites to return", required=false) @QueryParam(PARAM_LIMIT) Integer limit,
			@ApiParam(value="Zero-based index of rewrite to start with", required=false, defaultValue="0") @QueryParam(PARAM_START) Integer start) throws Exception {
		// The handler receives callHandler too, so rewrite lookups go through the same git access
		// as the rest of this class.
		final Rewrites rewrites = rewritesHandler.getRewritesForUser(user, getBaseUrl(), repoKey, callHandler, limit, start);
		// Paging works as in getBranches: a missing start counts as 0, and next start = start +
		// number of rewrites returned.
		if (rewrites.getNotIncludedCount() != null && rewrites.getNotIncludedCount() > 0) {
			final Links links = new Links();
			final int startNumber = start == null ? 0 : start;
			final int newStart = startNumber + rewrites.getRewrites().size();
			// Only start and limit are carried, since this endpoint has no other query parameters.
			links.setNext(new Link(baseUrl + "repos/" + repoKey + "/rewrites?start=" + newStart + "&limit=" + limit));
			// Attached only for incomplete pages, as in getBranches.
			rewrites.set_links(links);
		}
		return rewrites;
	}

	/**
	 * Deletion rules, such as the documented limit to refs/rewrite/ and refs/delete/, are applied
	 * by the rewrites handler.
	 */
	@DELETE
	@ApiOperation(value="Deletes branch rewrite", nickname="deleteRewrite")
	@ApiResponses(value={@ApiResponse(code=400, message="Invalid " + PARAM_BRANCH_NAME + " (can only delete refs from refs/rewrite/ and refs/delete/)"),
			@ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED), @ApiResponse(code=404, message=BRANCH_NOT_FOUND)}) 
	@Path(PATH_DELETE_REWRITE)
	public void deleteRewrite(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=BRANCH_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_BRANCH_NAME) String branchName) throws Exception {
		// Passes callHandler along, as getRewrites does.
		rewritesHandler.permanentlyDelete(user, getBaseUrl(), repoKey, branchName, callHandler);
	}
	
	/**
	 * Also called internally by getBranches to resolve "HEAD"; there only the full name of the
	 * returned Branch is used.
	 */
	@GET
	@ApiOperation(value="Gets default branch for repository", nickname="getDefaultBranch", response=Branch.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_DEFAULT_BRANCH)
	public Branch getDefaultBranch(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws Exception {
		return callHandler.getDefaultBranch(user, getBaseUrl(), repoKey);
	}
	
	/**
	 * Changes the default branch only after confirming that the branch exists.
	 */
	@PUT
	@ApiOperation(value="Sets default branch for repository", nickname="setDefaultBranch")
	@ApiResponses({@ApiResponse(code=403, message="Must be project owner"), @ApiResponse(code=404, message=BRANCH_NOT_FOUND)})
	@Path(PATH_SET_DEFAULT_BRANCH)
	public void setDefaultBranch(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=BRANCH_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_BRANCH_NAME) String branchName) throws Exception {
		// Looking the branch up first makes an unknown branch fail before the default is changed.
		// The result is discarded, and the false flag avoids the pull request lookup.
		getBranch(user, repoKey, branchName, false);
		// The handler receives the branch name from the path, not the full name found by the
		// lookup.
		branchTagHandler.setDefaultBranch(user, repoKey, branchName);
	}
	
	/**
	 * setDefaultBranch reuses this method as an existence check with pull requests turned off.
	 */
	@GET
	@ApiOperation(value="Gets branch detail", nickname="getBranch", response=Branch.class, notes="If include_pull_requests=true, response will include all pull requests for branch.")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=BRANCH_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_BRANCH)
	public Branch getBranch(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=BRANCH_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_BRANCH_NAME) String branchName,
			@ApiParam(value=INCLUDE_PULL_REQUESTS_PARAM_TEXT, required=false, defaultValue="false") @QueryParam(PARAM_INCLUDE_PULL_REQUESTS) Boolean pullRequests) throws Exception {
		// The lookup itself needs no user; the user matters only for the canDelete check and the
		// pull request query.
		final Branch branch = callHandler.getBranch(getBaseUrl(), repoKey, branchName);
		// Deletability is computed per request for this user from the branch's full ref name, not
		// from the name given in the path.
		branch.setCanDelete(branchTagHandler.canDelete(user, repoKey, branch.getFullname()));
		
		// Null and false both skip the change query, so only an explicit true costs the extra
		// lookups.
		if (Boolean.TRUE.equals(pullRequests)) {
			setPullRequests(user, repoKey, branch);
		}
		
		return branch;
	}
	
	/**
	 * Same route as getBranch, chosen by the POST verb; the body supplies the starting revision.
	 */
	@POST
	@ApiOperation(value="Creates a branch", nickname="createBranch", response=Reference.class)
	@ApiResponses({@ApiResponse(code=400, message=INVALID_PAYLOAD), @ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
		@ApiResponse(code=404, message="Branch not found. Revision not found. Branch already exists (TODO:  Change this to 400).")})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_BRANCH)
	public Reference createBranch(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=BRANCH_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_BRANCH_NAME) String branchName,
			@ApiParam(value="Create branch from revision", required=true) CreateBranch branch) throws AppException {
		// A missing body or an empty revision is rejected here with 400, before the handler is
		// called.
		if (branch != null && !Strings.isNullOrEmpty(branch.getRevision())) {
			// The handler creates the branch from that revision and returns the new reference.
			return branchTagHandler.createBranch(getBaseUrl(), user, repoKey, branchName, branch.getRevision());
		}
		throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), null, "Branch revision cannot be null or empty.", null, null);
	}
	
	/**
	 * DELETE on the branch detail route; authorization is left to the handler, which gets the
	 * user.
	 */
	@DELETE
	@ApiOperation(value="Deletes a branch", nickname="deleteBranch")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED), @ApiResponse(code=404, message=BRANCH_NOT_FOUND)})
	@Path(PATH_GET_BRANCH)
	public void deleteBranch(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=BRANCH_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_BRANCH_NAME) String branchName) throws Exception {
		branchTagHandler.deleteBranch(getBaseUrl(), user, repoKey, branchName);
	}
	
	/**
	 * Returns the commits found in compare_branch but not in base_branch, optionally with
	 * ahead/behind counts, paged from start_sha.
	 */
	@GET
	@ApiOperation(value="Compares branches", nickname="compareBranches", notes="Get a consolidated list of commits that are in one branch (compare_branch) but not another (base_branch).", response=Commits.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="Compare branch or base branch not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_COMPARE_BRANCHES)
	public Commits compareBranches(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=COMPARE_BRANCH_PARAM_TEXT, required=true) @PathParam(PARAM_COMPARE_BRANCH) String compareBranch,
			@ApiParam(value=BASE_BRANCH_PARAM_TEXT, required=false) @QueryParam(PARAM_BASE_BRANCH) String baseBranch,
			@ApiParam(value="Include divergence (if include_divergence=1, ahead/behind commit counts are included)", allowableValues="0, 1", required=false, defaultValue="0") @QueryParam(PARAM_INCLUDE_DIVERGENCE) String includeDivergence,
			@ApiParam(value=START_SHA_PARAM_TEXT, required=false) @QueryParam(PARAM_START_SHA) String startSha,
			@ApiParam(value=COMMIT_LIMIT_PARAM_TEXT, required=false) @QueryParam(PARAM_LIMIT) String limit) throws Exception {
		// limit is forwarded as the raw string together with the configured default; parsing and
		// fallback happen in the handler.
		return callHandler.compareBranches(user, getBaseUrl(), repoKey, baseBranch, compareBranch, includeDivergence, startSha, limit, defaultCommitListLimit);
	}
	
	/**
	 * Lists files that differ between the branches, either head to head or against their common
	 * ancestor as mode chooses, with optional stats and conflict data.
	 */
	@GET
	@ApiOperation(value="Compares branch files", nickname="compareBranchFiles", response=Files.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="Compare branch or base branch not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_COMPARE_BRANCH_FILES)
	public Files compareBranchFiles(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=COMPARE_BRANCH_PARAM_TEXT, required=true) @PathParam(PARAM_COMPARE_BRANCH) String compareBranch,
			@ApiParam(value=BASE_BRANCH_PARAM_TEXT, required=false) @QueryParam(PARAM_BASE_BRANCH) String baseBranch,
			@ApiParam(value="Mode (if mode=" + MODE_COMPARE_HEADS + ", branch heads are compared, otherwise branch is compared to common ancestor)", allowableValues=
					MODE_COMPARE_HEADS, required=false) @QueryParam(PARAM_MODE) String mode,
			@ApiParam(value="Include addition/deletion stats (1=true)", required=false, defaultValue="0", allowableValues="0, 1") @QueryParam(PARAM_STATS) String includeStats,
			@ApiParam(value="Include conflicts (if true, conflict information is included in response)", required=false, defaultValue="false") @QueryParam(PARAM_INCLUDE_CONFLICTS) Boolean includeConflicts,
			@ApiParam(value=FILE_LIMIT_PARAM_TEXT, required=false) @QueryParam(PARAM_LIMIT) Integer limit) throws Exception {
		// The query strings are narrowed to booleans here. Only "compareHeads" compares heads,
		// only "1" includes stats, and conflicts are included only for an explicit true.
		return callHandler.compareBranchFiles(user, canonicalWebUrl, getBaseUrl(), repoKey, baseBranch, compareBranch, MODE_COMPARE_HEADS.equals(mode),
				Boolean.TRUE.equals(includeConflicts), "1".equals(includeStats), limit);
	}
	
	/**
	 * Unlike getTag, this listing passes no user, so no per-tag canDelete is set here.
	 */
	@GET
	@ApiOperation(value="Gets tag list", nickname="getTags", response=Tags.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_TAGS)
	public Tags getTags(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Maximum number of tags to return", required=false) @QueryParam(PARAM_LIMIT) Integer limit,
			@ApiParam(value="Zero-based index of tag to start with", required=false, defaultValue="0") @QueryParam(PARAM_START) Integer start) throws AppException, IOException, GitAPIException {
		// Paging happens in the handler; unlike getBranches, no next link is added in this method.
		return callHandler.getTags(getBaseUrl(), repoKey, limit, start);
	}
	
	/**
	 * Returns one tag with a canDelete flag for the calling user.
	 */
	@GET
	@ApiOperation(value="Gets tag by name", nickname="getTag", response=Tag.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=TAG_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_TAG)
	public Tag getTag(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=TAG_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_TAG_NAME) String tagName) throws Exception {
		final Tag tag = callHandler.getTag(getBaseUrl(), repoKey, tagName);
		// Deletability is checked against the tag's full ref name for the calling user.
		tag.setCanDelete(branchTagHandler.canDelete(user, repoKey, tag.getFullName()));
		return tag;
	}
	
	/**
	 * Looks a tag up by its SHA instead of its name; no user is involved.
	 */
	@GET
	@ApiOperation(value="Gets tag detail by SHA", nickname="getTagBySha", response=TagDetail.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=TAG_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_TAG_BY_SHA)
	public TagDetail getTagBySha(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Tag SHA", required=true) @PathParam(PARAM_TAG_SHA) String tagSha) throws AppException, IOException, GitAPIException {
		return callHandler.getTagBySha(getBaseUrl(), repoKey, tagSha);
	}
	
	/**
	 * Same route as getTag under POST; the body carries revision, message and notes.
	 */
	@POST
	@ApiOperation(value="Creates a tag", nickname="createTag", response=Tag.class)
	@ApiResponses({@ApiResponse(code=400, message=INVALID_PAYLOAD), @ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
		@ApiResponse(code=404, message="Tag not found. Revision not found. Tag already exists (TODO:  Change this to 400).")})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_TAG)
	public Tag createTag(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=TAG_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_TAG_NAME) String branchName,
			@ApiParam(value="New tag data input", required=true) CreateTag tag) throws AppException {
		// branchName holds the tag name taken from the PATH_GET_TAG template. A missing body or an
		// empty revision is a 400.
		if (tag != null && !Strings.isNullOrEmpty(tag.getRevision())) {
			// Message and notes are forwarded even when null; only the revision is checked here.
			return branchTagHandler.createTag(getBaseUrl(), user, repoKey, branchName, tag.getRevision(), tag.getMessage(), tag.getNotes());
		}
		throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), null, "Tag revision cannot be null or empty.", null, null);
	}
	
	/**
	 * DELETE on the tag route; authorization is left to the handler, which gets the user.
	 */
	@DELETE
	@ApiOperation(value="Deletes a tag", nickname="deleteTag")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY + " " + NOT_AUTHORIZED), @ApiResponse(code=404, message=TAG_NOT_FOUND)})
	@Path(PATH_GET_TAG)
	public void deleteTag(@Context CurrentUser user, @ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=TAG_NAME_PARAM_TEXT, required=true) @PathParam(PARAM_TAG_NAME) String tagName) throws Exception {
		branchTagHandler.deleteTag(getBaseUrl(), user, repoKey, tagName);
	}

	/**
	 * Lists the repository's refs; this route takes no paging parameters.
	 */
	@GET
	@ApiOperation(value="Gets ref list", nickname="getRefs", response=References.class)
	@ApiResponses(@ApiResponse(code=403, message=INVALID_REPOSITORY))
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_REFS)
	public References getRefs(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey) throws AppException, IOException {
		return callHandler.getRefs(getBaseUrl(), repoKey);
	}

	/**
	 * The ref name may contain slashes thanks to the ".+" template.
	 */
	@GET
	@ApiOperation(value="Gets ref detail", nickname="getRef", response=Reference.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="Ref not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_REF)
	public Reference getRef(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Ref name", required=true) @PathParam(PARAM_REF_NAME) String refName) throws AppException, IOException {
		return callHandler.getRef(getBaseUrl(), repoKey, refName);
	}

	/**
	 * Walks commit history with optional file path, rename following, SHA bounds, starting refspec
	 * and branch listing; every filter is forwarded as the caller gave it.
	 */
	@GET
	@ApiOperation(value="Gets commit list", nickname="getCommits", response=Commits.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=FILE_OR_REFSPEC_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_COMMITS)
	public Commits getCommits(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="File path", required=false) @QueryParam(PARAM_FILE_PATH) String path,
			@ApiParam(value= "Follow renames (If follow_renames=1, the rev walk will follow renames. Parameter is ignored if file_path is not specified.)",
					required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_FOLLOW_RENAMES) String followRenames,
			@ApiParam(value=START_SHA_PARAM_TEXT, required=false) @QueryParam(PARAM_START_SHA) String startSha,
			@ApiParam(value="SHA of the last commit to include in the response", required=false) @QueryParam(PARAM_STOP_SHA) String stopSha,
			@ApiParam(value="Branch name, tag name or commit SHA at which to start the rev walk", required=false) @QueryParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="List branches (If list_branches=1, each commit in the response will include the list of branches in which it is found.)",
					required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_LIST_BRANCHES) String listBranches,
			@ApiParam(value=COMMIT_LIMIT_PARAM_TEXT, required=false) @QueryParam(PARAM_LIMIT) String limit) throws Exception {
		// limit stays a raw string and is paired with the configured default list size.
		return callHandler.getCommits(canonicalWebUrl, getBaseUrl(), repoKey, path, followRenames, startSha, stopSha,
				refspec, listBranches, limit, defaultCommitListLimit);
	}

	/**
	 * Returns the commit for a SHA taken from a single path segment.
	 */
	@GET
	@ApiOperation(value="Gets commit by SHA", nickname="getCommitBySha", response=Commit.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=COMMIT_SHA_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_COMMIT_BY_SHA)
	public Commit getCommitBySha(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=COMMIT_SHA_PARAM_TEXT, required=true) @PathParam(PARAM_SHA) String sha) throws AppException, IOException, RevisionSyntaxException, GitAPIException {
		return callHandler.getCommitBySha(getBaseUrl(), repoKey, sha);
	}
	
	/**
	 * Returns commit detail for a refspec, optionally with patches using the given context lines,
	 * per-file stats and a file limit.
	 */
	@GET
	@ApiOperation(value="Gets commit detail by refspec", nickname="getCommitByRefSpec", response=Commit.class)
	@ApiResponses({@ApiResponse(code=400, message=NON_NUMERIC_CONTEXT), @ApiResponse(code=403, message=INVALID_REPOSITORY),
		@ApiResponse(code=404, message=COMMIT_SHA_NOT_FOUND + " Non-numeric limit (TODO: Change this to a 400)")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_COMMIT_BY_REFSPEC)
	public Commit getCommitByRefSpec(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Branch name, tag name or commit SHA", required=true) @PathParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="Number of context lines to include for file diffs (ignored if 'patches' parameter not '1')", required=false) @QueryParam(PARAM_DIFF_CONTEXT_LINES) String diffContextLines,
			@ApiParam(value="Include patches (If patches=1, file diffs will be included in the response)", required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_PATCHES) String patches,
			@ApiParam(value="Include stats (If stats=1, the response will include stats indicating the total number of added and deleted lines for each file and for the entire commit)",
			required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_STATS) String stats,
			@ApiParam(value=FILE_LIMIT_PARAM_TEXT, required=false) @QueryParam(PARAM_LIMIT) Integer limit) throws Exception {
		// This endpoint always passes false, null and null for the handler's three options after
		// stats.
		return callHandler.getCommitByRefSpec(canonicalWebUrl, getBaseUrl(), repoKey, refspec, diffContextLines, defaultDiffContextLines, patches, stats, false, null, null, limit);
	}
	
	/**
	 * Adds a note to a commit after checking the body and, unless replacement is allowed, that no
	 * note exists yet. The ordering means a bad body is a 400 before any note lookup runs.
	 */
	@POST
	@ApiOperation(value="Adds a note", nickname="addNote", response=Note.class)
	@ApiResponses({@ApiResponse(code=400, message=INVALID_PAYLOAD), @ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=COMMIT_SHA_NOT_FOUND)})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_NOTES)
	public Note addNote(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=COMMIT_SHA_PARAM_TEXT, required=true) @PathParam(PARAM_SHA) String sha, 
			@ApiParam(value="Ref in which to add note", required=false, defaultValue=NOTES_REF_DEFAULT) @DefaultValue(NOTES_REF_DEFAULT) @QueryParam(PARAM_NOTES_REF) String notesRef,
			@ApiParam(value="Replace existing note", required=false, defaultValue="false") @QueryParam(PARAM_REPLACE_EXISTING) Boolean replaceExisting,
			@ApiParam(value="Note message", required=true) AddNote note) throws Exception {
		// A missing body or an empty message is a 400. Unless replace_existing is exactly true, an
		// existing note blocks the add; a missing flag counts as false.
		if (note != null && !Strings.isNullOrEmpty(note.getMessage())) {
			if (!Boolean.TRUE.equals(replaceExisting)) {
				// Any exception from the probe counts as "no note", not just a missing note.
				// Errors such as an unknown commit or repository therefore do not stop the request
				// here, and the add is attempted anyway.
				boolean noteExists = true;
				// The probe reads with the same notesRef that the add will use, so both look at
				// one notes ref.
				try {
					getNote(repoKey, sha, notesRef);
				} catch (Exception e) {
					// no notes:  OK
					noteExists = false;
				}
				// noteExists stays true only when getNote returned normally, meaning a note was
				// found.
				if (noteExists) {
					// The second argument gives clients the code "NotesAlreadyExists", which tells
					// this 400 apart from the empty-message 400.
					throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), "NotesAlreadyExists", "Note already exists.", null, null);
				}
			}
			// The handler receives the message text and the user, not the whole AddNote body.
			return notesHandler.addNote(repoKey, sha, notesRef, note.getMessage(), user);
		}
		// Reached when the body is missing or its message is null or empty.
		throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), null, "Note message cannot be empty or null.", null, null);
	}
	
	@DELETE
	@ApiOperation(value="Deletes note", nickname="deleteNote")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=COMMIT_SHA_NOT_FOUND), @ApiResponse(code=404, message="Notes not found.")})
	@Path(PATH_GET_NOTES)
	public void deleteNote(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=COMMIT_SHA_PARAM_TEXT, required=true) @PathParam(PARAM_SHA) String sha,
			@ApiParam(value="Ref from which to delete note", required=false, defaultValue=NOTES_REF_DEFAULT) @DefaultValue(NOTES_REF_DEFAULT) @QueryParam(PARAM_NOTES_REF) String notesRef) throws Exception {
		// The note is read first so that a missing commit or note fails the request, with
		// getNote's exception, before anything is deleted.
		getNote(repoKey, sha, notesRef);
		// Runs only when getNote returned normally.
		notesHandler.deleteNote(repoKey, sha, notesRef, user);
	}
	
	@GET
	@ApiOperation(value="Gets note", nickname="getNote", response=Note.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=COMMIT_SHA_NOT_FOUND), @ApiResponse(code=404, message="Notes not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_NOTES)
	public Note getNote(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY)String repoKey, @ApiParam(value=COMMIT_SHA_PARAM_TEXT, required=true) @PathParam(PARAM_SHA) String sha,
			@ApiParam(value="Ref from which to read note", required=false, defaultValue=NOTES_REF_DEFAULT) @QueryParam(PARAM_NOTES_REF) String notesRef) throws Exception {
		// Exceptions from the notes handler propagate unchanged, which addNote relies on to detect
		// a missing note and deleteNote to stop early.
		return notesHandler.getNote(repoKey, sha, notesRef);
	}
    
	/**
	 * Returns the diff between refspec and refspec_2 as plain text, optionally limited to one file
	 * and with whitespace handling and context chosen by the query.
	 */
	@GET
	@ApiOperation(value="Gets commit diff", nickname="getCommitDiff", response=ByteArrayInputStream.class)
	@ApiResponses({@ApiResponse(code=400, message=NON_NUMERIC_CONTEXT), @ApiResponse(code=403, message=INVALID_REPOSITORY),
		@ApiResponse(code=404, message="Refspec or refspec_2 not found.")})
	@Produces(MediaType.TEXT_PLAIN)
	@Path(PATH_GET_COMMIT_DIFF)
	public Response getCommitDiff(@ApiParam(value= REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Branch name, tag name or commit SHA", required=true) @PathParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="Refspec to compare against (if not specified, compare will be against the default branch)", required=false) @QueryParam(PARAM_REFSPEC_2) String refspec_2,
			@ApiParam(value="File path (limit the diff to a single file)", required=false) @QueryParam(PARAM_FILE_PATH) String path,
			@ApiParam(value="Number of context lines to include", required=false) @QueryParam(PARAM_DIFF_CONTEXT_LINES) String diffContextLines,
			@ApiParam(value="Ignore whitespace.", required=false, allowableValues=IGNORE_WHITESPACE_NONE + ", " + IGNORE_WHITESPACE_ALL + ", " + IGNORE_WHITESPACE_TRAILING) @QueryParam(PARAM_IGNORE_WHITESPACE) String ignoreWhitespace) throws AppException, IOException {
		// The whole diff is built in memory and its bytes are wrapped in a stream for the
		// plain-text response.
		Diff diff = diffUtilities.getCommitDiff(repoKey, refspec, refspec_2, path, diffContextLines, defaultDiffContextLines, ignoreWhitespace);
		// Response.ok gives status 200, and the media type comes from @Produces.
		final ResponseBuilder builder = Response.ok(new ByteArrayInputStream(diff.getBytes()));
		return builder.build();
	}
	
	/**
	 * Returns blame for a line range of a file at a refspec, optionally ignoring changes before an
	 * oldest commit.
	 */
	@GET
	@ApiOperation(value="Gets blame", nickname="getBlame", response=FileLines.class)
	@ApiResponses({@ApiResponse(code=400, message="Non-numeric first or last line."), @ApiResponse(code=403, message=INVALID_REPOSITORY),
		@ApiResponse(code=404, message="File, refspec or oldest SHA not found.")}) 
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_BLAME)
	public FileLines getBlame(@Context CurrentUser user,
			@ApiParam(value= REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=FILE_PATH_PARAM_TEXT, required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value="Refspec for which to get blame (if not specified, the default branch is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="First line of the file for which to get blame", required=false, defaultValue="1") @QueryParam(PARAM_FIRST_LINE) String firstLine,
			@ApiParam(value="Last line of the file for which to get blame (default is the last line in the file)", required=false) @QueryParam(PARAM_LAST_LINE) String lastLine,
			@ApiParam(value="SHA of the oldest commit that you care about (earlier changes will be ignored)", required=false) @QueryParam(PARAM_OLDEST) String oldest,
			@ApiParam(value="Mode (mode=" + MODE_MINIMAL + " to include only blame information and not file lines)", required=false, allowableValues=MODE_MINIMAL) @QueryParam(PARAM_MODE) String mode) throws Exception {
		// Blame and file lines share one handler call. True here requests blame data and accepts
		// the oldest SHA. The last argument keeps file content in the response unless mode is
		// exactly "minimal".
		return callHandler.getFileLines(user, canonicalWebUrl, getBaseUrl(), repoKey, refspec, filePath, firstLine, lastLine, oldest, true, !MODE_MINIMAL.equals(mode));
	}
	
	/**
	 * Returns a line range of a file at a refspec without blame data.
	 */
	@GET
	@ApiOperation(value="Gets file lines", nickname="getFileLines", response=FileLines.class)
	@ApiResponses({@ApiResponse(code=400, message="Non-numeric first or last line."), @ApiResponse(code=403, message=INVALID_REPOSITORY),
		@ApiResponse(code=404, message=FILE_OR_REFSPEC_NOT_FOUND)}) 
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_FILE_LINES)
	public FileLines getFileLines(@Context CurrentUser user,
			@ApiParam(value= REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=FILE_PATH_PARAM_TEXT, required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value="Refspec for which to get file lines (if not specified, the default branch is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="First line of the file for which to get file lines", required=false, defaultValue="1") @QueryParam(PARAM_FIRST_LINE) String firstLine,
			@ApiParam(value="Last line of the file for which to get file lines (default is the last line in the file)", required=false) @QueryParam(PARAM_LAST_LINE) String lastLine) throws Exception {
		// No oldest SHA and no blame, and file content is always included.
		return callHandler.getFileLines(user, canonicalWebUrl, getBaseUrl(), repoKey, refspec, filePath, firstLine, lastLine, null, false, true);
	}
	
	/**
	 * Returns paths that match a partial path at a refspec, for the calling user.
	 */
	@GET
	@ApiOperation(value="Finds files given a partial path", nickname="findFiles")
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="refspec not found.")}) 
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_FIND_FILES)
	public List<String> findFiles(@Context CurrentUser user,
			@ApiParam(value= REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Partial or full file path to match", required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value="Branch name, tag name or commit SHA for which to find files (if not specified, the default branch head commit is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="Case sensitive.  Default is true.", required=false, defaultValue="true") @QueryParam(PARAM_CASE_SENSITIVE) Boolean caseSensitive,
			@ApiParam(value="Maximum matches to return.  Default is 20.", required=false, defaultValue="20") @QueryParam(PARAM_LIMIT) Integer limit) throws Exception {
		// A missing case_sensitive means true. limit is passed as given, including null; the
		// documented 20 is not applied here.
		return callHandler.findFiles(user, repoKey, refspec, filePath, !Boolean.FALSE.equals(caseSensitive), limit);
	}
    
	/**
	 * Returns a file's diff between two refspecs as DiffLines and rejects diffs whose added and
	 * deleted lines exceed the limit.
	 */
	@GET
	@ApiOperation(value="Gets file diff", nickname="getFileDiff", response=DiffLines.class)
	@ApiResponses({@ApiResponse(code=400, message=NON_NUMERIC_CONTEXT), @ApiResponse(code=400, message="Total additions and deletions exceeds limit."),
		@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="File, refspec or refspec_2 not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_FILE_DIFF)
	public Response getFileDiff(@Context CurrentUser user,
			@ApiParam(value= REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=FILE_PATH_PARAM_TEXT, required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value="Refspec for the new version of the file (if not specified, the default branch is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="Refspec for the old version of the file (if not specified, the previous commit of the file, relative to " + PARAM_REFSPEC + " parameter, is used)", required=false) @QueryParam(PARAM_REFSPEC_2) String refspec2,
			@ApiParam(value="Type of diff ('sidebyside' for a side-by-side diff, any other value for a consolidated diff", allowableValues="sidebyside", required=false) @QueryParam(PARAM_DIFF_TYPE) String diffType,
			@ApiParam(value="Number of lines of context to include (if omitted, this will be determined based on server configuration)", required=false) @QueryParam(PARAM_DIFF_CONTEXT_LINES) String diffContextLines,
			@ApiParam(value="Ignore whitespace.", required=false, allowableValues=IGNORE_WHITESPACE_NONE + ", " + IGNORE_WHITESPACE_ALL + ", " + IGNORE_WHITESPACE_TRAILING) @QueryParam(PARAM_IGNORE_WHITESPACE) String ignoreWhitespace,
			@ApiParam(value="Maximum added/deleted lines allowed (default=1000).  Use limit=0 for no limit.", required=false) @QueryParam(PARAM_LIMIT) Integer limit) throws Exception {
		// The full diff is computed before its size is checked. An oversized diff is rejected only
		// after that work is done. The entity must be a DiffLines instance or the cast fails.
		final Response response = callHandler.getFileDiff(user, canonicalWebUrl, getBaseUrl(), repoKey, refspec, refspec2, filePath, diffType, diffContextLines, defaultDiffContextLines, ignoreWhitespace);
		DiffLines diffLines = (DiffLines) response.getEntity();
		// An anonymous or missing user is allowed here; validateDiffSize receives a null username
		// in that case.
		String username = (user == null) ? null : user.getUserName();
		// limit is passed as received, null included; the documented 1000 default and the meaning
		// of limit=0 are left to validateDiffSize.
		DiffUtilities.validateDiffSize(diffLines, limit, username, repoKey);
		// The handler's Response goes back unchanged once the size check passes.
		return response;
	}
	
	/**
	 * Lists the top-level entries at ref, or at the default branch when ref is absent.
	 */
	@GET
	@ApiOperation(value="Gets repository root content list", nickname="getRootContents", response=Contents.class, notes=OMIT_LAST_COMMIT_WARNING)
	@ApiResponses(value={@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="Refspec not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_ROOT_CONTENTS)
	public Contents getRootContents(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=CONTENT_REFSPEC_PARAM_TEXT, required=false) @QueryParam(PARAM_REFSPEC) String ref,
			@ApiParam(value=COLLAPSE_EMPTY_DIRECTORIES_PARAM_TEXT, required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_COLLAPSE_EMPTY_DIRS) String collapseEmptyDirectories,
			@ApiParam(value=OMIT_LAST_COMMIT_PARAM_TEXT, required=false, defaultValue="false") @QueryParam(PARAM_OMIT_LAST_COMMIT) boolean omitLastCommit) throws Exception {
		// omit_last_commit is a primitive boolean, so when it is absent it is false, which is the
		// costly case OMIT_LAST_COMMIT_WARNING describes.
		return callHandler.getRootContents(user, canonicalWebUrl, getBaseUrl(), repoKey, ref, collapseEmptyDirectories, null, omitLastCommit);
	}
	
	/**
	 * Lists a folder or describes a file at ref; the path may span folders.
	 */
	@GET
	@ApiOperation(value="Gets file or folder content", nickname="getContents", response=Contents.class, notes=OMIT_LAST_COMMIT_WARNING)
	@ApiResponses(value={@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=FILE_OR_REFSPEC_NOT_FOUND)})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_CONTENTS)
	public Response getContents(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Directory or file from which to get content", required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value=CONTENT_REFSPEC_PARAM_TEXT, required=false) @QueryParam(PARAM_REFSPEC) String ref,
			@ApiParam(value=COLLAPSE_EMPTY_DIRECTORIES_PARAM_TEXT, required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_COLLAPSE_EMPTY_DIRS) String collapseEmptyDirectories,
			@ApiParam(value=OMIT_LAST_COMMIT_PARAM_TEXT, required=false, defaultValue="false") @QueryParam(PARAM_OMIT_LAST_COMMIT) boolean omitLastCommit) throws Exception {
		// As in getRootContents, an absent omit_last_commit means false.
		return callHandler.getContents(user, canonicalWebUrl, getBaseUrl(), repoKey, filePath, ref, collapseEmptyDirectories, null, omitLastCommit);
	}
	
	/**
	 * Returns a blob by its SHA; no user is involved.
	 */
	@GET
	@ApiOperation(value="Gets blob by SHA", nickname="getBlob", response=Blob.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="Blob SHA not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_BLOB)
	public Blob getBlob(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Blob SHA", required=true) @PathParam(PARAM_SHA) String sha) throws AppException, IOException {
		return callHandler.getBlob(getBaseUrl(), repoKey, sha);
	}
	
	/**
	 * Returns a tree by its SHA, optionally recursive.
	 */
	@GET
	@ApiOperation(value="Gets tree by SHA", nickname="getTree", response=Tree.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="Tree SHA not found.")})
	@Produces(MediaType.APPLICATION_JSON)
	@Path(PATH_GET_TREE)
	public Tree getTree(@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Tree SHA", required=true) @PathParam(PARAM_SHA) String sha,
			@ApiParam(value="If recursive=1, tree is retrieved recursively", required=false, allowableValues="0, 1", defaultValue="0") @QueryParam(PARAM_RECURSIVE) String recursive) throws AppException, IOException {
		// recursive is forwarded as a raw string, so its meaning is set by the handler.
		return callHandler.getTree(getBaseUrl(), repoKey, sha, recursive);
	}
    
	@GET
	@ApiOperation(value="Gets raw file data", nickname="getRawFileData", response=ByteArrayInputStream.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=FILE_OR_REFSPEC_NOT_FOUND)})
	@Path(PATH_GET_RAW_FILE_DATA)
	public Response getRawFileData(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=FILE_PATH_PARAM_TEXT, required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value="Refspec from which to get file content (if not specified, the default branch is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec) throws Exception {
		// Same call as downloadFile except for the "0" flag.
		return callHandler.getRawFileData(user, getBaseUrl(), repoKey, refspec, filePath, "0");
	}

	/**
	 * Returns an archive of the tree at refspec in the chosen format.
	 */
	@GET
	@ApiOperation(value="Downloads archived tree", nickname="download", response=ByteArrayInputStream.class)
	@ApiResponses({@ApiResponse(code=400, message="Unknown archive format."),
			@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message="refspec not found.")})
	@Path(PATH_DOWNLOAD)
	public Response download(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value="Refspec from which to download tree (if not specified, the default branch is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec,
			@ApiParam(value="Archive format", defaultValue="zip", allowableValues="zip, tgz, tbz2, txz, tar", required=false) @QueryParam(PARAM_FORMAT) String format) throws Exception {
		// A missing or empty format becomes "zip". Any other value is passed through unchecked
		// here.
		return callHandler.download(user, getBaseUrl(), repoKey, refspec, Strings.isNullOrEmpty(format) ? "zip" : format);
	}

	/**
	 * Returns one file at refspec through the same handler call as getRawFileData.
	 */
	@GET
	@ApiOperation(value="Downloads file", nickname="downloadFile", response=ByteArrayInputStream.class)
	@ApiResponses({@ApiResponse(code=403, message=INVALID_REPOSITORY), @ApiResponse(code=404, message=FILE_OR_REFSPEC_NOT_FOUND)})
	@Path(PATH_DOWNLOAD_FILE)
	public Response downloadFile(@Context CurrentUser user,
			@ApiParam(value=REPOSITORY_PARAM_TEXT, required=true) @PathParam(PARAM_REPO_KEY) String repoKey,
			@ApiParam(value=FILE_PATH_PARAM_TEXT, required=true) @PathParam(PARAM_FILE_PATH) String filePath,
			@ApiParam(value="Refspec from which to download file (if not specified, the default branch is used)", required=false) @QueryParam(PARAM_REFSPEC) String refspec) throws Exception {
		// This differs from getRawFileData only in the final "1" flag; the shared handler call
		// serves both endpoints.
		return callHandler.getRawFileData(user, getBaseUrl(), repoKey, refspec, filePath, "1");
	}
	
	/**
	 * Pull requests are looked up one branch at a time, so a page with more branches costs more
	 * change queries.
	 */
	private void setPullRequests(CurrentUser user, String repoKey, Branches branches) throws Exception {
		// Each branch of the page is processed in order with the same user and key.
		for (Branch b : branches.getBranches()) {
			// Overload resolution picks the single-Branch version, which may replace that branch's
			// pull request list.
			setPullRequests(user, repoKey, b);
		}
	}
	
	/**
	 * Attaches to one branch the changes that come from it, filtered by source branch and state.
	 */
	private void setPullRequests(CurrentUser user, String repoKey, Branch branch) throws Exception {
		// Changes are queried by the branch's full ref name. The handler's result is filtered
		// again below, so only changes whose source is this branch are attached.
		final Changes changes = changeHandler.getChangesForUser(getBaseUrl(), user, null, null, repoKey, null, "all", branch.getFullname(), null,
				"1", null, null, null, false, false, true);
		// With no changes returned, the branch is left untouched.
		if (!changes.getChanges().isEmpty()) {
			// Collects the matching changes in the order the handler returned them.
			final List<Change> includedChanges = new ArrayList<Change>();
			for (Change c : changes.getChanges()) {
				// A change counts as a pull request of this branch only if its source branch is
				// this branch's full ref name. It must also be either open, or closed with a
				// recorded source-branch SHA equal to the current branch head. For example, a
				// merged change whose source SHA is abc123 is listed while the branch still points
				// at abc123, and dropped once the branch moves.
				if (branch.getFullname().equals(c.getSourceBranch()) && (c.isOpen() || c.getShas().getChangeSetSourceBranch().equals(branch.getSha()))) {
					includedChanges.add(c);
				}
			}
			// When nothing matches, the setter is not called, and the branch's pull request field
			// stays as the handler built it.
			if (!includedChanges.isEmpty()) {
				// The filtered list replaces whatever the branch held before.
				branch.setPullRequests(includedChanges);
			}
		}
	}
}
