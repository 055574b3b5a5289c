/*
 * Serves a repository browser over JGit by opening a repository for each call through Utilities
 * and turning branches, tags, refs, commits, trees, blobs, file lines, diffs and notes into model
 * objects. Those objects carry hypermedia links built from baseUrl and repoKey. Most public
 * methods open the repository in try-with-resources, so it is closed before they return, and
 * several reuse each other: getFileDiff calls getSubmoduleDiff, getFileLines and getCommits, and
 * getSubmoduleDiff calls getContents. A refspec of ".." means the ref is taken from the leading
 * segments of the file path by getParsedPath. The default branch is found by running Gerrit's
 * GetHead in the caller's scope. Note writes take a lock per repository and notes ref, then fire a
 * reference-updated event.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.repository.browser.caches.BranchDivergenceCache;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Blob;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.BranchDivergence;
import com.galroto.gerrit.repository.browser.model.Branches;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.Commits;
import com.galroto.gerrit.repository.browser.model.CommitsWithPath;
import com.galroto.gerrit.repository.browser.model.Contents;
import com.galroto.gerrit.repository.browser.model.Contributor;
import com.galroto.gerrit.repository.browser.model.Contributors;
import com.galroto.gerrit.repository.browser.model.Diff;
import com.galroto.gerrit.repository.browser.model.DiffLine;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileContents;
import com.galroto.gerrit.repository.browser.model.FileLines;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.GitObject;
import com.galroto.gerrit.repository.browser.model.Lfs;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Links;
import com.galroto.gerrit.repository.browser.model.Note;
import com.galroto.gerrit.repository.browser.model.ParsedPath;
import com.galroto.gerrit.repository.browser.model.Path;
import com.galroto.gerrit.repository.browser.model.PathRename;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.References;
import com.galroto.gerrit.repository.browser.model.Repository;
import com.galroto.gerrit.repository.browser.model.Submodule;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.galroto.gerrit.repository.browser.model.TagDetail;
import com.galroto.gerrit.repository.browser.model.Tags;
import com.galroto.gerrit.repository.browser.model.Tree;
import com.galroto.gerrit.repository.browser.rest.ChangeUtilities;
import com.galroto.gerrit.repository.browser.rest.RestRequestManager;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.project.GetHead;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.ReflogEntry;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.Base64;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Guice keeps one instance of this class per injector, so the synchronizers lock cache below is
 * shared by every request that reaches this handler.
 */
@Singleton
public class GitCallHandler {
	/**
	 * When a refspec argument equals this marker, callers pass the ref and the path together in
	 * the file path, and getParsedPath splits them apart.
	 */
	public static final String PARSE_FROM_PATH = "..";
	/**
	 * Mime types that getRawFileData sends with their own Content-Type and no charset parameter;
	 * the static block below fills the list once, when the class loads.
	 */
	public static final List<String> IMAGE_FORMATS = new ArrayList<String>();
	private final Utilities utilities;
	private final ProjectUtilities projectUtilities;
	private final BranchDivergenceCache divergenceCache;
	private final DiffUtilities diffUtilities;
    private final ArchiveType.AllowedFormats allowedFormats;
    private final GitReferenceUpdated refUpdated;
    private final RestRequestManager manager;
    private final ProjectControl.GenericFactory projectControlFactory;
    private final GetHead getHead;
    /**
     * Hands out one lock object per repoKey plus notes ref key, so that concurrent note writes on
     * the same notes ref in the same repository run one at a time.
     */
    private SynchronizersFactory synchronizers;

	static {
		IMAGE_FORMATS.add("image/jpeg");
		IMAGE_FORMATS.add("image/gif");
		IMAGE_FORMATS.add("image/png");
	}

	/**
	 * Dependencies come from Guice; only the synchronizers factory is built here, configured to
	 * expire an entry one minute after it is written.
	 */
	@Inject
	public GitCallHandler(final Utilities utilities,
			final ProjectUtilities projectUtilities,
			final BranchDivergenceCache divergenceCache,
			final DiffUtilities diffUtilities,
            final ArchiveType.AllowedFormats allowedFormats,
            final GitReferenceUpdated refUpdated,
            final RestRequestManager manager,
            final ProjectControl.GenericFactory projectControlFactory,
            final GetHead getHead) {
		this.utilities = utilities;
		this.projectUtilities = projectUtilities;
		this.divergenceCache = divergenceCache;
		this.diffUtilities = diffUtilities;
        this.allowedFormats = allowedFormats;
        this.refUpdated = refUpdated;
        this.manager = manager;
        this.projectControlFactory = projectControlFactory;
		this.getHead = getHead;
        synchronizers = new SynchronizersFactory.Builder().setExpireAfterWrite(1, TimeUnit.MINUTES).build();
	}

	/**
	 * Opens the repository, builds the linked model from it, and closes it again when the try
	 * block ends.
	 */
	public Repository getRepository(final String baseUrl, final String repoKey)
			throws AppException, IOException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			return getRepository(baseUrl, repository);
		}
	}

	/**
	 * Unlike the other methods, this returns the open JGit repository without closing it, so the
	 * caller takes ownership and must close it.
	 */
	public org.eclipse.jgit.lib.Repository getJgitRepository(final String repoKey) throws AppException, IOException {
		return utilities.getRepository(repoKey);
	}

	/**
	 * Walks every commit that utilities.getCommits returns with no path, refspec or start and a
	 * limit of -1, and groups them by author email. The name comes from the first commit seen for
	 * each email, and commits without an author or email are skipped. For example, three commits
	 * by a@x and one by b@y give two contributors with counts 3 and 1, then ordered by
	 * Contributor's own sort order.
	 */
	public Contributors getContributors(final String repoKey) throws Exception {
		final List<Contributor> contributorList = new ArrayList<Contributor>();
		final Map<String, Contributor> contributorMap = new HashMap<String, Contributor>();
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			final Iterable<RevCommit> commits = utilities.getCommits(repository,
					null, null, null, null, -1).getCommits();
			for (RevCommit commit : commits) {
				final PersonIdent author = commit.getAuthorIdent();
				if (author != null) {
					final String email = author.getEmailAddress();
					if (email != null) {
						Contributor contributor = contributorMap.get(email);
						if (contributor == null) {
							contributor = new Contributor();
							contributor.setName(author.getName());
							contributor.setEmail(email);
							contributorMap.put(email, contributor);
						}
						contributor.incrementContributions();
					}
				}
			}
			final Collection<Contributor> contributors = contributorMap
					.values();
			contributorList.addAll(contributors);
			Collections.sort(contributorList);
			final Contributors contributorsObject = new Contributors();
			contributorsObject.setContributors(contributorList);
			return contributorsObject;
		}
	}

	/**
	 * Lists every branch (branch name null, full commit data) with optional divergence from
	 * defaultBranch, a filter, a sort order and paging, all applied by the private getBranches.
	 */
	public Branches getBranches(final String baseUrl, final String repoKey,
			final Integer limit, final Integer start,
			final String defaultBranch, final String includeBranches,
			final String sortBy) throws AppException, IOException,
			GitAPIException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			return getBranches(baseUrl, repository, repoKey, null, true,
					defaultBranch, includeBranches, sortBy, limit, start);
		}
	}

	public Branch getDefaultBranch(final CurrentUser user, final String baseUrl, final String repository) throws Exception {
		String branchName = getDefaultBranchName(user, repository);
		return getBranch(baseUrl, repository, branchName);
	}

	/**
	 * Runs Gerrit's GetHead inside the scope of the given user, so the ProjectControl is built for
	 * that user, and returns the HEAD target exactly as GetHead reports it.
	 */
	private String getDefaultBranchName(final CurrentUser user, final String repository) throws Exception {
		return manager.callInScope(user, new Callable<String>() {
			@Override
			public String call() throws Exception {
				ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
				ProjectResource projectResource = new ProjectResource(projectControl);
				return getHead.apply(projectResource);
			}
		});
	}

	/**
	 * Reuses the private getBranches with a branch name, which prefers an exact full ref name
	 * match over a short name match. The self link is then rebuilt from the branch's name. An
	 * empty result becomes a 404 with code BranchNotFound.
	 */
	public Branch getBranch(final String baseUrl, final String repoKey,
			final String branchName) throws AppException, IOException,
			GitAPIException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			Branches branches = getBranches(baseUrl, repository, repoKey,
					branchName, true, null, null, null, null, null);
			if ((branches != null) && (branches.getBranches() != null)
					&& (branches.getBranches().size() > 0)) {
				Branch branch = branches.getBranches().get(0);
				Links links = new Links();
				links.setSelf(new Link(baseUrl + "repos/" + repoKey
						+ "/branches/" + branch.getName() + "/"));
				branch.set_links(links);
				return branches.getBranches().get(0);
			} else {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"BranchNotFound", branchName + " not found", null, null);
			}
		}
	}

	/**
	 * Converts each commit that utilities.findCommits reports between start and end into a model
	 * Commit, with the false flag passed for the lighter form.
	 */
	public List<Commit> findCommits(final String baseUrl,
			final String repoKey, final String start, final String end)
			throws AppException, IOException {
		final List<Commit> commitList = new ArrayList<Commit>();
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			List<RevCommit> unmergedCommits = utilities.findCommits(repository,
					start, end);
			for (RevCommit revCommit : unmergedCommits) {
				final Commit commit = utilities.getCommit(baseUrl, repoKey,
						revCommit, false);
				commitList.add(commit);
			}
		}
		return commitList;
	}

	/**
	 * Searches file paths, not file contents: it walks the whole tree of the resolved commit
	 * recursively and keeps paths that contain the search text. A case-insensitive search compares
	 * upper-cased forms. A null or empty refspec falls back to the default branch name. Matches
	 * come back in tree-walk order, up to limit (20 when null).
	 */
	public List<String> findFiles(final CurrentUser user, final String repoKey,
			String refspec, final String path, final boolean caseSensitive,
			final Integer limit) throws Exception {
		final int fileLimit = limit == null ? 20 : limit;
		if (Strings.isNullOrEmpty(refspec)) {
			refspec = getDefaultBranchName(user, repoKey);
		}
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey);
				ObjectReader objectReader = repository.newObjectReader();
				RevWalk revWalk = new RevWalk(objectReader);
				TreeWalk treeWalk = new TreeWalk(objectReader);) {
			RevCommit commit = utilities.getCommit(repository, refspec);
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);
			final List<String> paths = new ArrayList<String>();
			final String pathString = caseSensitive ? path : path
					.toUpperCase();
			String s;
			boolean match;
			while (treeWalk.next()) {
				// The walk stops once the list is full. With limit 2 and matches "a/util.java",
				// "b/util.js" and "c/util.py", only the first two are returned. A zero or negative
				// limit returns an empty list.
				if (paths.size() < fileLimit) {
					s = treeWalk.getPathString();
					match = caseSensitive ? s.contains(path) : s.toUpperCase()
							.contains(pathString);
					if (match) {
						paths.add(s);
					}
				} else {
					break;
				}
			}
			return paths;
		}
	}

	/**
	 * Lists commits that utilities.findCommits reports between the base branch tip and the compare
	 * branch tip, one page at a time. A null base branch means the default branch. With
	 * includeDivergence "1", the cached ahead/behind counts are attached as well.
	 */
	public Commits compareBranches(CurrentUser user, final String baseUrl,
			final String repoKey, String baseBranch,
			final String compareBranch, final String includeDivergence,
			final String startSha, final String limit, int defaultCommitListLimit)
			throws Exception {
		Branch base;
		if (baseBranch == null) {
			base = getDefaultBranch(user, baseUrl, repoKey);
		} else {
			base = getBranch(baseUrl, repoKey, baseBranch);
		}
		String next = null;
		// A missing limit uses defaultCommitListLimit, -1 means no limit, and text that does not
		// parse as an int is rejected with 400 InvalidLimit.
		int commitLimit = defaultCommitListLimit;
		if (limit != null) {
			try {
				commitLimit = Integer.parseInt(limit);
			} catch (Exception e) {
				throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
						"InvalidLimit", "Invalid limit: " + limit,
						e.getMessage(), null);
			}
		}
		Commits commits = new Commits();
		List<Commit> commitList;
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			Branch compare = getBranch(baseUrl, repoKey, compareBranch);
			if ("1".equals(includeDivergence)) {
				BranchDivergence divergence = getDivergence(repoKey, base,
						compare);
				commits.setDivergence(divergence);
			}
			commitList = new ArrayList<Commit>();
			List<RevCommit> unmergedCommits = utilities.findCommits(repository,
					base.getCommit().getSha(), compare.getCommit().getSha());
			// Without a startSha every commit counts. Otherwise commits are skipped until the one
			// whose sha equals startSha, and that commit is the first one kept.
			int count = 1;
			boolean includeCommit = Strings.isNullOrEmpty(startSha);
			for (RevCommit revCommit : unmergedCommits) {
				if (revCommit.getName().equals(startSha)) {
					includeCommit = true;
				}
				if (includeCommit) {
					final Commit commit = utilities.getCommit(baseUrl, repoKey,
							revCommit, false);
					// count is the 1-based position within the page. With limit 2 and commits A,
					// B, C, D starting at B, the page holds B and C, and D becomes start_sha in
					// the next link, together with limit=2.
					if ((commitLimit != -1) && (count > commitLimit)) {
						if (commitLimit != -1) {
							// The first commit after the requested list is the
							// start of the next request
							StringBuffer url = new StringBuffer(baseUrl
									+ "repos/" + repoKey + "/branches/compare/"
									+ compareBranch + "?"
									+ "start_sha" + "="
									+ commit.getSha() + "&"
									+ "limit" + "=" + commitLimit);
							// The base_branch and include_divergence query parameters are carried
							// into the next link only when the caller supplied them, so the next
							// page repeats the same comparison.
							if (!Strings.isNullOrEmpty(baseBranch)) {
								url.append("&base_branch=" + baseBranch);
							}
							if (!Strings.isNullOrEmpty(includeDivergence)) {
								url.append("&include_divergence="
										+ includeDivergence);
							}
							next = url.toString();
						}
						break;
					}
					commitList.add(commit);
					++count;
				}
			}
		}
		commits.setCommits(commitList);
		if (next != null) {
			Links links = new Links();
			links.setNext(new Link(next));
			commits.set_links(links);
		}
		return commits;
	}

	/**
	 * Diffs two trees: the old side is the merge base of the two branch tips, or the base branch
	 * tip when compareHeads is set, and the new side is the compare branch tip. Each change
	 * becomes a File with status, a link to its content diff, optional line stats, submodule data,
	 * and, when asked for, conflict flags from ChangeUtilities.
	 */
	public Files compareBranchFiles(final CurrentUser user,
			final String canonicalWebUrl, final String baseUrl,
			final String repoKey, final String baseBranch, final String compareBranch,
			final boolean compareHeads,
			final boolean includeConflicts,
			final boolean includeStats,
			final Integer limit) throws Exception {

		// -1 means no cap. A limit of zero or less also lists every entry, because the check below
		// only truncates for a positive value.
		int fileLimit = -1;
		if (limit != null) {
			fileLimit = limit;
		}

		Branch base;
		if (baseBranch == null) {
			base = getDefaultBranch(user, baseUrl, repoKey);
		} else {
			base = getBranch(baseUrl, repoKey, baseBranch);
		}

		Files files = new Files();

		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			try (Git git = new Git(repository)) {
				try (RevWalk rw = new RevWalk(repository)) {
					try (DiffFormatter formatter = new DiffFormatter(
							DisabledOutputStream.INSTANCE)) {
						Branch compare = getBranch(baseUrl, repoKey,
								compareBranch);
						// With compareHeads the common ancestor stays null, so prepareTreeParser
						// falls back to the base branch's ref name for the old tree.
						String commonAncestor = compareHeads ? null : getCommonAncestor(repoKey, base.getCommit().getSha(),
                                compare.getCommit().getSha());
						final List<File> fileList = new ArrayList<>();
						AbstractTreeIterator oldTreeParser = prepareTreeParser(
								repoKey, base.getFullname(), commonAncestor);
						AbstractTreeIterator newTreeParser = prepareTreeParser(
								repoKey, compare.getFullname(), null);
						formatter.setRepository(repository);
						// Zero context lines, and the output stream is disabled: the formatter is
						// used here only to scan the two trees into DiffEntry records.
						formatter.setContext(0);
						final List<DiffEntry> diff = formatter.scan(
								oldTreeParser, newTreeParser);
						File file;
						// Submodule maps are built for both tips. A deleted entry exists only in
						// the base tree, so it is looked up by old path in the base map; every
						// other entry is looked up by new path in the compare map.
						String host = new URI(canonicalWebUrl).getHost();
						ObjectId baseCommit = repository.resolve(base.getCommit().getSha());
						Map<String, Submodule> baseSubmoduleMap = utilities.getSubmoduleMap(host, repoKey, repository, rw.parseCommit(baseCommit).getTree(), projectUtilities);
						ObjectId compareCommit= repository.resolve(compare.getCommit().getSha());
						Map<String, Submodule> compareSubmoduleMap = utilities.getSubmoduleMap(host, repoKey, repository, rw.parseCommit(compareCommit).getTree(), projectUtilities);
						// Only the first fileLimit entries are converted when that is fewer than
						// the diff holds. For example, 50 entries with limit 10 yield 10 files,
						// and notIncludedCount is set to 40 further down.
						for (DiffEntry entry : (fileLimit > 0 && fileLimit < diff.size()) ? FluentIterable
								.from(diff).limit(fileLimit).toList() : diff) {
							if (includeConflicts) {
								file = new FileWithConflicts();
							} else {
								file = new File();
							}
							Submodule submodule = null;
							if (entry.getChangeType().equals(
									DiffEntry.ChangeType.DELETE)) {
								file.setFilename(entry.getOldPath());
								file.setSha(entry.getOldId().name());
								submodule = baseSubmoduleMap.get(entry.getOldPath());
							} else {
								file.setFilename(entry.getNewPath());
								file.setSha(entry.getNewId().name());
								submodule = compareSubmoduleMap.get(entry.getNewPath());
							}
							if (submodule != null) {
								file.setIsSubmodule(true);
								file.setSubmodule(submodule);
							}

							file.setStatusByChangeType(entry.getChangeType());

							// The second refspec of the diff link matches the old tree used here:
							// the base branch name when comparing heads, otherwise the merge-base
							// sha.
							String refspec;
							if (compareHeads) {
								refspec = base.getFullname();
							} else {
								refspec = commonAncestor;
							}

							String diffLink = baseUrl + "repos/" + repoKey
									+ "/contents/diff/"
									+ file.getFilename()
									+ "?refspec=" + compare.getFullname()
									+ "&refspec_2=" + refspec;
							file.get_links().setDiff(new Link(diffLink));
							if (includeStats) {
								file.setStats(utilities.getStats(repository,
										entry));
							}
							fileList.add(file);
						}
						// Conflicts are computed by ChangeUtilities from the compare branch, the
						// base branch and the merge base. The map's keys are file names and its
						// values are conflict contents. Every File was created as
						// FileWithConflicts when includeConflicts is true, so the casts below
						// hold.
						if (includeConflicts) {
							Map<String,String> conflictedFiles = ChangeUtilities.getConflictedFiles(repository, compare.getFullname(),
                                    base.getFullname(), commonAncestor);
							if (conflictedFiles != null){
								for (File file1 : fileList) {
									if (conflictedFiles.keySet().contains(file1.getFilename())) {
										((FileWithConflicts) file1).setConflicted(true);
										((FileWithConflicts) file1).setConflictContent(conflictedFiles.get(file1.getFilename()));
									}
								}
							}
						}
						files.setFiles(fileList);
						// notIncludedCount is set only when the list was truncated, and counts the
						// diff entries left out.
						if (fileList.size() != diff.size()) {
							files.setNotIncludedCount(diff.size()
									- fileList.size());
						}
					}
				}
			}
		}
		return files;
	}

	/**
	 * Builds a tree iterator positioned at the root tree of a commit. With sha null, the commit is
	 * the one the ref points to; otherwise it is the commit that sha resolves to. This opens its
	 * own repository handle and RevWalk instead of sharing the caller's.
	 */
	private AbstractTreeIterator prepareTreeParser(final String repoKey,
			final String ref, final String sha) throws IOException,
			MissingObjectException, IncorrectObjectTypeException, AppException {
		try (org.eclipse.jgit.lib.Repository repo = utilities
				.getRepository(repoKey);
				RevWalk walk = new RevWalk(repo);) {
			final RevCommit commit;
			if (sha == null) {
				Ref head = repo.findRef(ref);
				commit = walk.parseCommit(head.getObjectId());
			} else {
				commit = walk.parseCommit(repo.resolve(sha));
			}
			final RevTree tree = walk.parseTree(commit.getTree().getId());

			final CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
			try (ObjectReader oldReader = repo.newObjectReader();) {
				// reset reads the root tree of the commit through the reader opened on this line.
				oldTreeParser.reset(oldReader, tree.getId());
			}
			walk.dispose();

			return oldTreeParser;
		}
	}

	/**
	 * Converts and sorts every tag before paging, so start and limit index into the sorted order.
	 * For example, with 25 tags, start 10 and limit 10 the result holds sorted tags 10 to 19, with
	 * a next link starting at 20. A negative or null start means 0, and a limit below 1 means no
	 * limit.
	 */
	public Tags getTags(final String baseUrl, final String repoKey,
			final Integer limit, final Integer start) throws AppException,
			IOException, GitAPIException {
		List<Tag> tagList = new ArrayList<Tag>();
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey);
				Git git = new Git(repository);) {
			List<Ref> refs = git.tagList().call();
			int startIndex = start != null && start >= 0 ? start : 0;
			// A start past the last tag skips the conversion work entirely and leaves the list
			// empty.
			if (startIndex < refs.size()) {
				for (Ref ref : refs) {
					tagList.add(getTag(baseUrl, repository, repoKey, ref, true));
				}
				Collections.sort(tagList);
			}
			Tags tags = new Tags();
			int maxTags = limit != null && limit >= 1 ? limit : -1;
			if (startIndex != 0 || maxTags != -1) {
				List<Tag> limitedTagList = new ArrayList<Tag>();
				for (int i = startIndex; i < tagList.size(); ++i) {
					limitedTagList.add(tagList.get(i));
					if (limitedTagList.size() == maxTags) {
						break;
					}
				}
				tagList = limitedTagList;
			}
			for (Tag tag : tagList) {
				// List entries get tag details with no note and no warning; only the single-tag
				// lookups load the note through setTagDetail.
				tag.setTagDetail(baseUrl, repoKey, null, null);
				if (tag.getCommit() != null) {
					tag.getCommit()
					.get_links()
					.setSelf(new Link(baseUrl + "repos/" + repoKey
							+ "/commits/" + tag.getCommit().getSha()
							+ "/"));
				}
			}
			// A next link is added only while tags remain after this page. It repeats the caller's
			// limit value as given.
			if (startIndex + tagList.size() < refs.size()) {
				Links links = new Links();
				int newStart = startIndex + tagList.size();
				links.setNext(new Link(baseUrl + "repos/" + repoKey
						+ "/tags?start=" + newStart + "&limit=" + limit));
				tags.set_links(links);
			}
			tags.setTags(tagList);
			return tags;
		}
	}

	/**
	 * Scans every tag. An exact full ref name match wins immediately, otherwise the first tag
	 * whose short name matches is used. The note stored for the tag's commit under refs/notes/tags
	 * is attached, and if nothing matches a 404 with code TagNotFound is thrown.
	 */
	public Tag getTag(final String baseUrl, final String repoKey,
			final String tagName) throws Exception {
		Tag tag = null;
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey);
				Git git = new Git(repository);) {
			List<Ref> refs = git.tagList().call();
			Tag nameMatchTag = null;
			for (Ref ref : refs) {
				Tag checkTag = getTag(baseUrl, repository, repoKey, ref, true);
				if (checkTag.getFullName().equals(tagName)) {
					tag = checkTag;
					break;
				}
				if ((checkTag.getName().equals(tagName))
						&& (nameMatchTag == null)) {
					nameMatchTag = checkTag;
				}
			}
			if (tag == null) {
				tag = nameMatchTag;
			}
			if (tag != null) {
				setTagDetail(tag, baseUrl, repoKey);
				if (tag.getCommit() != null) {
					tag.getCommit()
							.get_links()
							.setSelf(new Link(baseUrl + "repos/" + repoKey
									+ "/commits/" + tag.getCommit().getSha()
									+ "/"));
				}
			} else {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"TagNotFound", tagName + " not found", null, null);
			}
		}
		return tag;
	}

	/**
	 * Finds a tag by its tag object id: only tags that expose a RevTag can match. Tags are built
	 * with the false flag here, and the first match's detail is returned, with its note loaded. No
	 * match gives 404 InvalidSha.
	 */
	public TagDetail getTagBySha(final String baseUrl, final String repoKey,
			final String tagSha) throws AppException, IOException,
			GitAPIException {
		TagDetail tag;
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey);
				Git git = new Git(repository);) {
			Tag matchedTag = null;
			List<Ref> refs = git.tagList().call();
			for (Ref ref : refs) {
				Tag checkTag = getTag(baseUrl, repository, repoKey, ref, false);
				if ((checkTag.getRevTag() != null)
						&& (checkTag.getRevTag().getId().getName()
								.equals(tagSha))) {
					matchedTag = checkTag;
					break;
				}
			}
			if (matchedTag != null) {
				setTagDetail(matchedTag, baseUrl, repoKey);
				tag = matchedTag.getTag();
			} else {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"InvalidSha", tagSha + " not found", null, null);
			}
		}
		return tag;
	}

	/**
	 * Adds a self link to every ref, prefixing "refs/" when the name lacks it, so "HEAD" links to
	 * repos/<key>/refs/HEAD. The referenced object gets a commits, trees, blobs or tags link
	 * chosen by its object type; any other type gets no object link.
	 */
	public References getRefs(final String baseUrl, final String repoKey)
			throws AppException, IOException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			final List<Reference> referenceList = utilities
					.getAllRefs(repository);
			for (Reference reference : referenceList) {
				StringBuffer url = new StringBuffer(baseUrl + "repos/"
						+ repoKey + "/");
				if (!reference.getName().startsWith("refs/")) {
					url.append("refs/");
				}
				url.append(reference.getName());
				reference.get_links().setSelf(new Link(url.toString()));
				GitObject gitObject = reference.getObject();
				url = new StringBuffer(baseUrl + "repos/" + repoKey + "/");
				switch (reference.getReferencedObjectType()) {
				case Constants.OBJ_COMMIT:
					url.append("commits/");
					break;
				case Constants.OBJ_TREE:
					url.append("trees/");
					break;
				case Constants.OBJ_BLOB:
					url.append("blobs/");
					break;
				case Constants.OBJ_TAG:
					url.append("tags/");
					break;
				default:
					url = null;
					break;
				}
				if (url != null) {
					url.append(gitObject.getSha());
					url.append("/");
					gitObject.get_links().setSelf(new Link(url.toString()));
				}
			}
			final References references = new References();
			references.setRefs(referenceList);
			return references;
		}
	}

	/**
	 * Builds the full ref list and returns the first ref whose name equals refName or "refs/" plus
	 * refName, so "heads/main" finds "refs/heads/main". No match gives 404 RefNotFound.
	 */
	public Reference getRef(final String baseUrl, final String repoKey,
			final String refName) throws AppException, IOException {
		Reference reference = null;
		List<Reference> references = getRefs(baseUrl, repoKey).getRefs();
		for (Reference ref : references) {
			if (ref.getRef().equals("refs/" + refName)
					|| ref.getRef().equals(refName)) {
				reference = ref;
				break;
			}
		}
		if (reference == null) {
			throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
					"RefNotFound", refName + " not found", null, null);
		}
		return reference;
	}

	/**
	 * Returns one page of the commit log, optionally limited to a file path and following renames.
	 * It asks Utilities for one commit more than the limit so that the extra commit, when present,
	 * becomes the start of the next page. Commits can be marked with the branches and tags that
	 * contain them and with the heads pointing at them. The first listed commit also carries the
	 * details of the requested path.
	 */
	public Commits getCommits(final String canonicalWebUrl,
			final String baseUrl,
			final String repoKey, final String path, final String followRenames,
			final String startSha, final String stopSha, String refspec,
			final String listBranches, final String limit,
			int defaultCommitListLimit) throws Exception {
		String next = null;
		// commitLimitPlusOne stays -1 when there is no limit. With limit 3 it becomes 4, and a
		// fourth commit becomes start_sha in the next link instead of being listed.
		int commitLimitPlusOne = -1;
		int commitLimit = defaultCommitListLimit;
		if (limit != null) {
			try {
				commitLimit = Integer.parseInt(limit);
			} catch (Exception e) {
				throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
						"InvalidLimit", "Invalid limit: " + limit,
						e.getMessage(), null);
			}
		}
		if (commitLimit != -1) {
			commitLimitPlusOne = commitLimit + 1;
		}
		ParsedPath parsedPath = null;
		String filePathString = path;
		// With the ".." marker, the ref and the path are both split out of the path argument, and
		// the parsed result is echoed back in the response.
		if (PARSE_FROM_PATH.equals(refspec)) {
			parsedPath = getParsedPath(repoKey, path);
			filePathString = parsedPath.getPath();
			refspec = parsedPath.getRefspec();
		}
		List<Commit> commitList = new ArrayList<Commit>();
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			// Maps a commit sha to the names of heads pointing at it. It is read once per request
			// and used to mark each listed commit.
			Map<String, List<String>> headCommitMap = utilities.getHeadCommitMap(repository);
			Path requestPath = null;
			CommitsWithPath commitsWithPath = utilities.getCommits(repository,
					filePathString, followRenames, startSha, refspec, commitLimitPlusOne);
			final Iterable<RevCommit> logs = commitsWithPath.getCommits();
			int count = 1;
			for (RevCommit revCommit : logs) {
				final Commit commit = utilities.getCommit(baseUrl, repoKey,
						revCommit, false);
				if ((commitLimit != -1) && (count > commitLimit)) {
					if (commitLimit != -1) {
						// The first commit after the requested list is the
						// start of the next request
						StringBuffer url = new StringBuffer(baseUrl + "repos/"
								+ repoKey + "/commits/?"
								+ "start_sha" + "="
								+ commit.getSha());
						if (stopSha != null) {
							url.append("&stop_sha=" + stopSha);
						}
						if (filePathString != null) {
							// The next link carries the path returned with the commit list instead
							// of the requested one, so the next page continues from the same path.
							url.append("&file_path=" + commitsWithPath.getPath());
						}
						if (followRenames != null) {
							url.append("&follow_renames="
									+ followRenames);
						}
						if (refspec != null) {
							url.append("&refspec=" + refspec);
						 }
						 if (listBranches != null) {
							 url.append("&list_branches=" + listBranches);
						 }
						 if (!Strings.isNullOrEmpty(limit)) {
							 url.append("&limit=" + limit);
						 }
						 next = url.toString();
					}
				} else {
					// Looking up containing branches and tags costs one extra query per commit, so
					// it runs only when list_branches is "1".
					if ("1".equals(listBranches)) {
						List<String> branches = utilities
								.getBranchesContainingCommit(repository, baseUrl,
										repoKey, commit.getSha());
						commit.setBranches(branches);
						List<String> tags = utilities
								.getTagsContainingCommit(repository, baseUrl,
										repoKey, commit.getSha());
						commit.setTags(tags);
					}
					commit.setHeads(headCommitMap.get(revCommit.getId().getName()));
					commitList.add(commit);
					// Only the newest listed commit (count 1) triggers the path lookup, and the
					// path found is stamped with that commit's sha.
					if ((filePathString != null) && (count == 1)) {
						List<Path> pathList = utilities.getFolderOrFileContents(
								repoKey, canonicalWebUrl, baseUrl, refspec, repository,
								filePathString, revCommit, null, true, true, null,
								projectUtilities);
						if ((pathList != null) && (!pathList.isEmpty())) {
							requestPath = pathList.get(0);
							requestPath.setCommit(revCommit.getId().getName());
						}
					}
					// stopSha is inclusive: its commit is added to the list first, and the loop
					// ends after it.
					if (commit.getSha().equals(stopSha)) {
						break;
					}
				}
				++count;
			}
			final Commits commits = new Commits();
			commits.setRequestedRefspecAndPath(parsedPath);
			commits.setCommits(commitList);
			commits.setPathRenames(commitsWithPath.getPathRenames());
			if (next != null) {
				Links links = new Links();
				links.setNext(new Link(next));
				commits.set_links(links);
			}
			commits.setPath(requestPath);
			return commits;
		}
	}

	public Commit getCommitBySha(final String baseUrl, final String repoKey,
			final String sha) throws AppException, IOException,
			RevisionSyntaxException, GitAPIException {
		return getCommitBySha(baseUrl, repoKey, sha, false);
	}

	/**
	 * minimal is passed through to Utilities, and it also skips the head lookup that full results
	 * get.
	 */
	public Commit getCommitBySha(final String baseUrl, final String repoKey,
			final String sha, boolean minimal) throws AppException, IOException,
			RevisionSyntaxException, GitAPIException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			Commit commit = utilities.getCommitBySha(baseUrl, repository,
					repoKey, sha, minimal);
			if (!minimal) {
				commit.setHeads(utilities.getHeadCommitMap(repository).get(commit.getSha()));
			}
			return commit;
		}
	}

	/**
	 * Patches and stats are included only when their flags are exactly "1". The context line count
	 * falls back to defaultDiffContextLines through DiffUtilities, and heads pointing at the
	 * result are attached afterwards.
	 */
	public Commit getCommitByRefSpec(final String canonicalWebUrl,
			final String baseUrl, final String repoKey,
			final String refspec, final String diffContextLines,
			int defaultDiffContextLines,
			final String patches, final String stats,
			final boolean includeConflicts,
			final List<String> conflictedFiles,
			final String diffBase,
			final Integer limit) throws AppException,
			IOException, RevisionSyntaxException, URISyntaxException,
			GitAPIException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			final int contextLines = diffUtilities.getContextLines(diffContextLines,
					defaultDiffContextLines);
			final boolean includePatches = "1".equals(patches);
			final boolean includeStats = "1".equals(stats);
			Commit commit = utilities.getCommitByRefSpec(canonicalWebUrl, baseUrl, repository, repoKey,
					refspec, contextLines, defaultDiffContextLines, includePatches,
					includeStats,
					includeConflicts,
					conflictedFiles, projectUtilities,
					diffBase, limit);
			commit.setHeads(
					utilities.getHeadCommitMap(repository).get(commit.getSha()));
			return commit;
		}
	}

	/**
	 * Only identified users may write notes. The lock keyed by repoKey plus notesRef makes the old
	 * id, the write and the new id belong to the same update. The old id is the zero id when the
	 * notes ref does not exist yet. The reference-updated event fires after the lock is released.
	 */
	public Note addNote(final String repoKey, final String sha,
			final String notesRef, final String message, CurrentUser user)
			throws Exception {
		if (!user.isIdentifiedUser()) {
			throw new RuntimeException(String.format("User [%s] is not allowed to create note", user.getUserName()));
		}
		try (org.eclipse.jgit.lib.Repository repository = utilities.getRepository(repoKey);
			 RevWalk rw = new RevWalk(repository)) {
			RevCommit revCommit = getCommit(sha, repository, rw);
            Note addedNote;
            ObjectId oldId, newId;
            Object lock = synchronizers.get(repoKey + notesRef);
            synchronized (lock) {
                Ref ref = repository.findRef(notesRef);
                oldId = ref == null ? ObjectId.zeroId() : ref.getObjectId();
                addedNote = utilities.addNote(repository, revCommit, notesRef, message);
                newId = repository.findRef(notesRef).getObjectId();
            }
            refUpdated.fire(new Project.NameKey(repoKey), notesRef, oldId, newId, user.asIdentifiedUser().getAccount());
            return addedNote;
		}
	}

	/**
	 * Same locking and event sequence as addNote, but the old id is read straight from the
	 * existing notes ref.
	 */
	public void deleteNote(final String repoKey, final String sha,
			final String notesRef, CurrentUser user)
			throws Exception {
		if (!user.isIdentifiedUser()) {
			throw new RuntimeException(String.format("User [%s] is not allowed to delete note", user.getUserName()));
		}
		try (org.eclipse.jgit.lib.Repository repository = utilities.getRepository(repoKey);
			 RevWalk rw = new RevWalk(repository)) {
			RevCommit revCommit = getCommit(sha, repository, rw);
			ObjectId oldId, newId;
			Object lock = synchronizers.get(repoKey + notesRef);
			synchronized (lock) {
				oldId = repository.findRef(notesRef).getObjectId();
				utilities.deleteNote(repository, revCommit, notesRef);
				newId = repository.findRef(notesRef).getObjectId();
			}
			refUpdated.fire(new Project.NameKey(repoKey), notesRef, oldId, newId, user.asIdentifiedUser().getAccount());
		}
	}

	/**
	 * Returns the first note that Utilities reports for the commit under notesRef. A null or empty
	 * list becomes 404 NotesNotFound, which setTagDetail treats as "no note".
	 */
	public Note getNote(final String repoKey, final String sha,
			final String notesRef) throws Exception {
		try (org.eclipse.jgit.lib.Repository repository = utilities.getRepository(repoKey);
				RevWalk rw = new RevWalk(repository)) {
			RevCommit revCommit = getCommit(sha, repository, rw);
			List<Note> noteList = utilities.getNote(repository, revCommit, notesRef);
			if (noteList == null || noteList.isEmpty()) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "NotesNotFound", "Notes not found.", null, null);
			}
			return noteList.get(0);
		}
	}

	/**
	 * Parses the optional line bounds, with -1 when absent and 400 InvalidNumeric for text that is
	 * not an int. A null refspec means the default branch's short name, and the ".." marker must
	 * yield a ref or the call fails with 400. Line reading and blame are then delegated to
	 * Utilities.
	 */
	public FileLines getFileLines(final CurrentUser user,
			final String canonicalWebUrl, final String baseUrl,
			final String repoKey,
			final String refspec, String filePath, final String firstLine,
			final String lastLine,
			final String oldest,
			final boolean includeBlame,
			final boolean includeLines)
			throws Exception {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			int startLine = -1;
			if (firstLine != null) {
				try {
					startLine = Integer.parseInt(firstLine);
				} catch (Exception e) {
					throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
							"InvalidNumeric", "Invalid firstLine: " + firstLine,
							e.getMessage(), null);
				}
			}
			int endLine = -1;
			if (lastLine != null) {
				try {
					endLine = Integer.parseInt(lastLine);
				} catch (Exception e) {
					throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
							"InvalidNumeric", "Invalid lastLine: " + lastLine,
							e.getMessage(), null);
				}
			}
			String refSpecString = refspec;
			if (refSpecString == null) {
				refSpecString = getDefaultBranch(user, baseUrl, repoKey).getName();
			}
			ParsedPath parsedPath = null;
			if (PARSE_FROM_PATH.equals(refSpecString)) {
				parsedPath = getParsedPath(repoKey, filePath);
				filePath = parsedPath.getPath();
				refSpecString = parsedPath.getRefspec();
				if (refSpecString == null) {
					throw new AppException(
							Response.Status.BAD_REQUEST.getStatusCode(),
							"InvalidRefspec",
							"Refspec could not be parsed from file path.", null, null);
				}
			}
			FileLines blame = utilities.getFileLines(repository, repoKey,
					canonicalWebUrl, baseUrl, refSpecString, filePath,
					startLine, endLine, oldest, projectUtilities, includeBlame, includeLines);
			blame.setRequestedRefspecAndPath(parsedPath);
			return blame;
		}
	}

	/**
	 * Builds a line diff of one file between two revisions. The right side is refspec, or the
	 * default branch when it is null. When refspec2 is missing, the left side is the previous
	 * commit that touched the file. Submodule paths return early with a sha-to-sha diff. A missing
	 * file on one side is treated as an added or deleted file, and missing on both sides gives
	 * 404.
	 */
	public Response getFileDiff(final CurrentUser user,
			final String canonicalWebUrl, final String baseUrl,
			final String repoKey, final String refspec, String refspec2,
			String filePath, final String diffType,
			final String context, final int defaultDiffContextLines,
			final String ignoreWhitespace) throws Exception {
		String refspecString = refspec;
		if (refspecString == null) {
			refspecString = getDefaultBranch(user, baseUrl, repoKey).getName();
		}
		ParsedPath parsedPath = null;
		if (PARSE_FROM_PATH.equals(refspecString)) {
			parsedPath = getParsedPath(repoKey, filePath);
			filePath = parsedPath.getPath();
			refspecString = parsedPath.getRefspec();
			if (refspecString == null) {
				throw new AppException(
						Response.Status.BAD_REQUEST.getStatusCode(),
						"InvalidRefspec",
						"Refspec could not be parsed from file path.", null, null);
			}
		}
		boolean sideBySide = "sidebyside".equals(diffType);
		RevCommit revCommit = null;
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey);
				RevWalk walk = new RevWalk(repository);) {
			ObjectId refId = utilities
					.resolveRefspec(repository, refspecString);
			if (refId == null) {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"InvalidRefspec", refspecString + " could not be resolved",
						null, null);
			}
			// The right-hand commit is parsed here so that the first-parent fallback further down
			// can use it after the walk is closed.
			revCommit = walk.parseCommit(refId);
			Response response = getSubmoduleDiff(user, canonicalWebUrl, baseUrl,
					repoKey, repository, walk, revCommit,
					refId, refspecString, refspec2, filePath, sideBySide);
			if (response != null) {
				return response;
			}
		}
		final DiffLines diffLines = new DiffLines();
		List<DiffLine> diffLineList = null;
		FileLines blameRight = null;
		// A right side that does not exist (FileNotFound) is not an error here: it means the file
		// was deleted, so blameRight stays null.
		try {
			blameRight = getFileLines(user, canonicalWebUrl, baseUrl, repoKey, refspecString, filePath, null, null,
                    null, false, true);
		} catch (AppException e) {
			if (!"FileNotFound".equals(e.getCode())) {
				throw e;
			}
		}
		// When the right side cannot be encoded as text, only its mime type is reported and no
		// diff lines are built.
		if ((blameRight != null) && (blameRight.getUnencodableMimeType() != null)) {
			diffLines.setUnencodableMimeType(blameRight.getUnencodableMimeType());
		} else {
			String lineContext = context;
			// "all" turns into the right side's line count, so a 120-line file gives context "120"
			// and the whole file is shown; a deleted file gives "0".
			if ("all".equals(lineContext)) {
				lineContext = blameRight == null ? "0" : Integer.toString(blameRight.getLines().size());
			}
			FileLines blameLeft = null;
			final String blameRightCommit = blameRight == null ? refspecString : blameRight
					.getCommit();
			if (refspec2 == null) {
				try {
					// Follows renames from the right-hand commit with limit "2", and takes the
					// first listed sha that differs from blameRightCommit as the left side. For
					// example, a list [C, B] with right commit C gives refspec2 = B.
					Commits commits = getCommits(canonicalWebUrl, baseUrl, repoKey,
                            filePath, "1", blameRightCommit, null,
                            refspecString, "0", "2", -1);
					for (Commit commit : commits.getCommits()) {
						if (!commit.getSha().equals(blameRightCommit)) {
							refspec2 = commit.getSha();
							break;
						}
					}
				} catch (AppException e) {
					// If the path history cannot be read because the file is missing, the first
					// parent of the right commit is used instead. Any other error, or a commit
					// with no parent, is rethrown.
					if ((revCommit != null) && (revCommit.getParentCount() > 0)) {
						if ("FileNotFound".equals(e.getCode())) {
							refspec2 = revCommit.getParent(0).getName();
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				}
			}
			Diff diff = diffUtilities.getCommitDiff(repoKey, blameRightCommit, refspec2,
					filePath, lineContext, defaultDiffContextLines, ignoreWhitespace);
			if (refspec2 != null) {
				try {
					// The left side is read at the diff's old path, so a renamed file is compared
					// against its previous name.
					blameLeft = getFileLines(user, canonicalWebUrl, baseUrl, repoKey, refspec2, diff
							.getOldPath(), null, null, null, false, true);
				} catch (AppException e) {
					if (!"FileNotFound".equals(e.getCode())) {
						throw e;
					}
				}
			}
			if ((blameRight == null) && (blameLeft == null)) {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"FileNotFound", filePath + " not found in either "
								+ refspecString + " or " + refspec2, null, null);
			}
			// Exactly one of the added, deleted or changed builders produces the lines: left
			// missing means added, right missing means deleted, and both present means changed.
			// The case with both missing was rejected just above.
			if (blameLeft == null) {
				diffLineList = diffUtilities.getDiffLinesForAddedFile(sideBySide,
						blameRight);
			} else {
				diffLines.setEncodingLeft(blameLeft.getEncoding());
			}
			if (blameRight == null) {
				diffLineList = diffUtilities.getDifflinesForDeletedFile(sideBySide,
						blameLeft);
			} else {
				diffLines.setEncodingRight(blameRight.getEncoding());
			}
			if (diffLineList == null) {
				diffLineList = diffUtilities.getDiffLinesForChangedFile(sideBySide,
						blameRight, blameLeft, diff);
			}
		}
		diffLines.setRequestedRefspecAndPath(parsedPath);
		// A result made of a single "gap" line carries no content, so it is emptied.
		if ((diffLineList != null) && (diffLineList.size() == 1)
				&& (diffLineList.get(0).getKind().equals("gap"))) {
			diffLineList.clear();
		}
		diffLines.setDiffLines(diffLineList);
		diffLines.setFilename(filePath);
		return Response.status(Response.Status.OK).entity(diffLines)
				.build();
	}

	/**
	 * Returns null when filePath is not a submodule in the right-hand tree, so getFileDiff
	 * continues with a normal file diff. Otherwise the new sha is the submodule sha recorded at
	 * refspec. The old sha comes from refspec2, or from the previous commit touching the path,
	 * with its old name when renamed. The old sha stays null when the path did not exist there.
	 */
	private Response getSubmoduleDiff(final CurrentUser user, String canonicalWebUrl, final String baseUrl, final String repoKey,
			org.eclipse.jgit.lib.Repository repository, RevWalk walk, RevCommit revCommit, ObjectId refId, final String refspec, String refspec2, String filePath, final boolean sideBySide)
			throws Exception {
		revCommit = walk.parseCommit(refId);
		String host = new URI(canonicalWebUrl).getHost();
		Map<String, Submodule> submoduleMap = utilities.getSubmoduleMap(host, repoKey, repository, revCommit.getTree(), projectUtilities);
		String newSha, oldSha;
		Submodule submodule = submoduleMap.get(filePath);
		if (submodule != null) {
			Response response = getContents(user, canonicalWebUrl, baseUrl, repoKey, filePath, refspec, null, submoduleMap, false);
			FileContents fileContents = (FileContents) response.getEntity();
			newSha = fileContents.getPath().getSha();
			oldSha = null;
			if (refspec2 == null) {
				Commits commits = getCommits(canonicalWebUrl, baseUrl, repoKey, filePath, "1", revCommit.getName(), null, refspec, "0", "2", -1);
				for (Commit commit : commits.getCommits()) {
					if (!commit.getSha().equals(revCommit.getName())) {
						refspec2 = commit.getSha();
						break;
					}
				}
				List<PathRename> pathRenames = commits.getPathRenames();
				if (pathRenames != null) {
					for (PathRename pathRename : pathRenames) {
						// Maps the path back to its name before a rename. If several renames
						// match, the last one in the list wins.
						if (filePath.equals(pathRename.getNewPath())) {
							filePath = pathRename.getOldPath();
						}
					}
				}
			}
			// The submodule map is rebuilt from the older commit's tree, because the submodule may
			// have been added, removed or moved between the two commits.
			if (refspec2 != null) {
				refId = utilities.resolveRefspec(repository, refspec2);
				revCommit = walk.parseCommit(refId);
				submoduleMap = utilities.getSubmoduleMap(host, repoKey, repository, revCommit.getTree(), projectUtilities);
				try {
					response = getContents(user, canonicalWebUrl, baseUrl, repoKey, filePath, refspec2, null, submoduleMap, false);
					fileContents = (FileContents) response.getEntity();
					oldSha = fileContents.getPath().getSha();
				} catch (AppException e) {
					if (!"FileNotFound".equals(e.getCode())) {
						throw e;
					}
				}
			}

			DiffLines diffLines = diffUtilities.getSubmoduleDiff(oldSha, newSha, sideBySide);
			return Response.status(Response.Status.OK).entity(diffLines)
					.build();
		}
		return null;
	}

	/**
	 * Lists the root entries of the ref, or of the default branch when ref is null. The last
	 * commit of the whole tree (path "") is always looked up. Unless omitLastCommit is set, each
	 * entry also gets its own last commit. The commits list holds the shas already added to
	 * contents, so each commit object appears once.
	 */
	public Contents getRootContents(final CurrentUser user,
			final String canonicalWebUrl,
			final String baseUrl,
			final String repoKey, final String ref, final String collapseEmptyDirectories,
			Map<String, Submodule> submoduleMap, final boolean omitLastCommit)
			throws Exception {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			String refspec = ref;
			if (refspec == null) {
				refspec = getDefaultBranch(user, baseUrl, repoKey).getFullname();
			}
			RevCommit commit = utilities.getCommitFromRefSpec(repository, refspec);
			List<Path> paths = utilities.getFolderOrFileContents(repoKey,
					canonicalWebUrl,
					baseUrl, refspec, repository, null, commit,
                    collapseEmptyDirectories, submoduleMap, projectUtilities);
			final Contents contents = new Contents();
			List<String> commits = new ArrayList<String>();
			RevCommit itemCommit = utilities.getLastCommit(repository, "", refspec);
			if (itemCommit != null) {
				contents.setCommit(itemCommit.getName());
				contents.addCommit(utilities.getCommit(baseUrl, repoKey, itemCommit, false));
				commits.add(itemCommit.getName());
			}
			contents.setPaths(paths);
			for (Path path : paths) {
				if (!omitLastCommit) {
					getLastCommitForPath(user, baseUrl, repoKey, repository, refspec,
							contents, commits, path);
				}
			}
			return contents;
		}
	}

	/**
	 * Returns a FileContents when the path names a single file, otherwise a Contents listing of
	 * the directory. Both carry last-commit data unless omitLastCommit is set, and the ".." marker
	 * splits ref and path as in the other methods.
	 */
	public Response getContents(final CurrentUser user, final String canonicalWebUrl, final String baseUrl,
			final String repoKey, String filePath,
			final String ref, final String collapseEmptyDirectories,
			Map<String, Submodule> submoduleMap, final boolean omitLastCommit) throws Exception {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			String refspec = ref;
			if (refspec == null) {
				refspec = getDefaultBranch(user, baseUrl, repoKey).getFullname();
			}
			ParsedPath parsedPath = null;
			if (PARSE_FROM_PATH.equals(refspec)) {
				parsedPath = getParsedPath(repoKey, filePath);
				filePath = parsedPath.getPath();
				refspec = parsedPath.getRefspec();
				if (refspec == null) {
					throw new AppException(
							Response.Status.BAD_REQUEST.getStatusCode(),
							"InvalidRefspec",
							"Refspec could not be parsed from file path.", null, null);
				}
			}
			RevCommit commit = utilities.getCommitFromRefSpec(repository, refspec);
			List<Path> paths = utilities.getFolderOrFileContents(repoKey,
                    canonicalWebUrl,
                    baseUrl,
                    refspec, repository, filePath, commit,
                    collapseEmptyDirectories, submoduleMap, projectUtilities);
			final Contents contents = new Contents();
			List<String> commits = new ArrayList<String>();
			if (!omitLastCommit) {
				RevCommit itemCommit = utilities.getLastCommit(repository, filePath, refspec);
				if (itemCommit != null) {
					contents.setCommit(itemCommit.getName());
					contents.addCommit(utilities.getCommit(baseUrl, repoKey, itemCommit, false));
					commits.add(itemCommit.getName());
				}
			}
			contents.setPaths(paths);
			// A file is recognised when the listing has exactly one entry whose path equals the
			// requested path; a directory with one child has a longer child path and so falls
			// through to the listing.
			if ((paths.size() == 1) && (paths.get(0).getPath().equals(filePath))) {
				FileContents fileContents = new FileContents();
				fileContents.setPath(paths.get(0));
				RevCommit revCommit = utilities.getLastCommit(repository,
						paths.get(0).getPath(), refspec);
				if (revCommit != null) {
					Commit lastCommit = new Commit(revCommit, baseUrl, repoKey, false,
							utilities, false);
					fileContents.setCommit(lastCommit);
				}
				fileContents.setRequestedRefspecAndPath(parsedPath);
				return Response.status(Response.Status.OK)
						.entity(fileContents).build();
			}
			for (Path path : paths) {
				if (!omitLastCommit) {
					getLastCommitForPath(user, baseUrl, repoKey, repository,
							refspec, contents, commits, path);
				}
				// With collapsed directories, each entry also gets a path relative to the
				// requested folder: requesting "src" and getting "src/main/java" gives
				// "main/java".
				if ((filePath != null) && "1".equals(collapseEmptyDirectories)) {
					path.setRelativePath(path.getPath().substring(
							filePath.length() + 1));
				}
			}
			contents.setRequestedRefspecAndPath(parsedPath);
			return Response.status(Response.Status.OK).entity(contents)
					.build();
		}
	}

	/**
	 * Returns the blob with size and detected encoding. UTF-8 content is decoded by Utilities. For
	 * any other encoding, the bytes are decoded with that charset and the resulting string is
	 * turned into bytes and back into a String. If that fails, for example because the encoding is
	 * null or not a charset name, the raw bytes are sent as base64 with transferEncoding "base64".
	 */
	public Blob getBlob(final String baseUrl, final String repoKey,
			final String sha) throws AppException, IOException {
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			byte[] contents = utilities.getBlobBySha(repository, sha);
			Blob blob = new Blob();
			blob.setSha(sha);
			blob.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey
					+ "/blobs/" + sha + "/"));
			blob.setSize(contents.length);
			blob.setEncoding(utilities.getEncoding(contents, (String[]) null));
			if (!"UTF-8".equals(blob.getEncoding())) {
				String utf8Encoded = null;
				try {
					String nonUtf8Encoded = new String(contents,
							Charset.forName(blob.getEncoding()));
					utf8Encoded = new String(nonUtf8Encoded.getBytes(Charset
							.forName("UTF-8")));
				} catch (Exception e) {
				}
				if (utf8Encoded == null) {
					blob.setData(Base64.encodeBytes(contents));
					blob.setTransferEncoding("base64");
				} else {
					blob.setData(utf8Encoded);
				}
			} else {
				blob.setData(utilities.decodeString(contents, (String[]) null));
			}
			return blob;
		}
	}

	public Tree getTree(final String baseUrl, final String repoKey,
			final String sha, final String recursive) throws AppException,
			IOException {
		// recursive may only be absent, "0" or "1"; anything else is rejected with 400
		// InvalidBoolean before the repository is opened.
		if ((recursive != null) && !recursive.equals("0")
				&& !recursive.equals("1")) {
			throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
					"InvalidBoolean",
					"recursive parameter must be 0 (non-recursive) or 1 (recursive).",
					null, null);
		}
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey)) {
			Tree tree = utilities.getTreeBySha(baseUrl, repository, repoKey, sha,
					"1".equals(recursive));
			return tree;
		}
	}

    /**
     * Streams an archive of the ref's tree in a format listed in allowedFormats. An unknown format
     * gives 400 before the repository is opened, and a null refspec means the default branch's
     * short name. The response carries an attachment file name built by getDownloadFileName and
     * the format's content type.
     */
    public Response download(final CurrentUser user,
			                      final String baseUrl,
			                      final String repoKey,
                                  String refspec,
                                  final String format) throws Exception {
        ArchiveType archiveType = allowedFormats.getFormats().get(format);
        if (archiveType == null) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), "UnknownArchiveFormat", "Unknown archive format '" + format + "'.", null, null);
        }
        try (org.eclipse.jgit.lib.Repository repository = utilities
                .getRepository(repoKey)) {
            String refspecString = refspec;
            if (refspecString == null) {
                refspecString = getDefaultBranch(user, baseUrl, repoKey).getName();
            }
            java.io.File treeArchive = utilities.getTreeArchive(repository, refspecString, archiveType.getFormat());
            Response.ResponseBuilder builder = Response.ok(new FileInputStream(treeArchive));
            // Content-Length is sent as an int when the file size fits, and as a decimal string
            // for larger archives.
            if (treeArchive.length() <= Integer.MAX_VALUE) {
                int fileSizeInt = (int) treeArchive.length();
                builder.header("Content-Length", fileSizeInt);
            } else {
                builder.header("Content-Length", Long.toString(treeArchive.length()));
            }
            builder.header("Content-Disposition", "attachment; filename=" + getDownloadFileName(repoKey, refspecString, archiveType.getExtension()));
            builder.header("Content-Type", archiveType.getContentType());
            return builder.build();
        }
    }

	/**
	 * Joins the repo key, the last segment of the refspec and the suffix with no separator between
	 * key and ref. For example, "proj", "refs/heads/main" and "zip" give "projmain.zip". A dot is
	 * added only when the suffix lacks one.
	 */
	private String getDownloadFileName(String repoKey, String refspec, String suffix) {
		StringBuilder sb = new StringBuilder(repoKey);
		if (!Strings.isNullOrEmpty(refspec)) {
			String[] refspecSegments = refspec.split("/");
			sb.append(refspecSegments[refspecSegments.length - 1]);
		}
		if (!Strings.isNullOrEmpty(suffix)) {
			if (!suffix.startsWith(".")) {
				sb.append(".");
			}
			sb.append(suffix);
		}
		return sb.toString();
	}

    /**
     * Returns the raw bytes of a file at a ref. With download "1", a Git LFS pointer is looked up
     * first and its stored content is served instead when one exists. Known image types get their
     * own Content-Type. Other known types get a charset when Utilities detects an encoding;
     * otherwise they, and unknown types, are sent as an octet-stream attachment. Missing content
     * gives a plain 404 response.
     */
    public Response getRawFileData(final CurrentUser user,
			                      final String baseUrl,
			                      final String repoKey,
                                  String refspec,
			                      String filePath,
                                  String download) throws Exception {
        boolean isDownload = "1".equals(download);
        try (org.eclipse.jgit.lib.Repository repository = utilities
                .getRepository(repoKey)) {
            if (refspec == null) {
				refspec = getDefaultBranch(user, baseUrl, repoKey).getName();
            }
            // A null refspec was already replaced by the default branch name, so the check on an
            // empty refspec further down only catches an empty string.
            if (PARSE_FROM_PATH.equals(refspec)) {
                ParsedPath parsedPath = getParsedPath(repoKey, filePath);
                filePath = parsedPath.getPath();
                refspec = parsedPath.getRefspec();
                if (refspec == null) {
                    throw new AppException(
                            Response.Status.BAD_REQUEST.getStatusCode(),
                            "InvalidRefspec",
                            "Refspec could not be parsed from file path.", null, null);
                }
			} else if (Strings.isNullOrEmpty(refspec)) {
				refspec = getDefaultBranchName(user, repoKey);
			}
            Lfs lfs = null;
            if (isDownload) {
                lfs = utilities.getLfs(repository, refspec, filePath);
            }
            byte[] content =
                    lfs == null
                        ? utilities.getRawFileData(repository, refspec, filePath) :
                            utilities.getLfsFileContent(repoKey, lfs.getSha());
            if (content == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Could not find " + filePath).build();
            }
            Response.ResponseBuilder builder = Response.ok(new ByteArrayInputStream(content));
            builder.header("Content-Length", content.length);
            if (isDownload) {
                addDownloadHeaders(builder, filePath);
            }
            MimeType mimeType = utilities.getMimeType(filePath, content);
            String mime = null;
            if ((mimeType != null) && (!mimeType.equals(MimeUtil2.UNKNOWN_MIME_TYPE))) {
                mime = mimeType.toString();
            }
            if (mime != null) {
                if (IMAGE_FORMATS.contains(mime)) {
                    builder.header("Content-Type", mime);
                } else {
                    // A known but non-image mime type with no detectable text encoding is served
                    // as an attachment instead of inline.
                    String encoding = utilities.getEncoding(content, (String[]) null);
                    if (encoding == null) {
                        if (!isDownload) {
                            addDownloadHeaders(builder, filePath);
                        }
                    } else {
                        builder.header("Content-Type", mime + ";charset=" + encoding);
                    }
                }
            } else if (!isDownload) {
                addDownloadHeaders(builder, filePath);
            }
            return builder.build();
        }
    }

    /**
     * Uses the last path segment as the file name. Names with characters outside letters, digits,
     * '.' and '-' are URL-encoded into the filename* form: "my file.txt" becomes
     * filename*=UTF-8''my+file.txt. Plain names use filename= as they are. The content type is set
     * to octet-stream in both cases.
     */
    private void addDownloadHeaders(Response.ResponseBuilder builder, String filePath) {
        String fileName = FilenameUtils.getName(filePath);
        String convertedFileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
        if (!convertedFileName.equals(fileName)) {
            try {
                fileName = URLEncoder.encode(fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            builder.header("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
        } else {
            builder.header("Content-Disposition", "attachment; filename=" + fileName);
        }
        builder.header("Content-Type", "application/octet-stream");
    }

	/**
	 * Resolves both ids (404 InvalidSha if either fails) and walks from both commits with JGit's
	 * merge-base filter, returning the first merge base found. The result is null when the two
	 * histories share no commit.
	 */
	public String getCommonAncestor(final String repoKey,
			final String sha1,
			final String sha2) throws AppException, IOException {
		String commonAncestor = null;
		try (org.eclipse.jgit.lib.Repository repository = utilities
				.getRepository(repoKey);
				RevWalk walk = new RevWalk(repository);) {
			ObjectId id1 = repository.resolve(sha1);
			if (id1 == null) {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"InvalidSha", sha1 + " could not be resolved",
						null, null);
			}
			ObjectId id2 = repository.resolve(sha2);
			if (id2 == null) {
				throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
						"InvalidSha", sha2 + " could not be resolved",
						null, null);
			}
			RevCommit commit1 = walk.parseCommit(id1);
			RevCommit commit2 = walk.parseCommit(id2);
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(commit1);
			walk.markStart(commit2);
			Iterator<RevCommit> iterator = walk.iterator();
			if (iterator.hasNext()) {
				RevCommit mergeBase = iterator.next();
				commonAncestor = mergeBase.getId().getName();
			}
		}
		return commonAncestor;
	}

	/**
	 * Builds the repository resource with link templates in which "{/sha}" or "{/branch}" marks an
	 * optional path segment for the client to fill in.
	 */
	private Repository getRepository(final String baseUrl,
			final org.eclipse.jgit.lib.Repository repository) {
		final Repository repositoryObject = new Repository(repository);
		Links links = new Links();
		links.setSelf(new Link(baseUrl + "repos/" + repositoryObject.getName()
				+ "/"));
		links.setCommits(new Link(baseUrl + "repos/"
				+ repositoryObject.getName() + "/commits-by-refspec{/sha}"));
		links.setBlobs(new Link(baseUrl + "repos/" + repositoryObject.getName()
				+ "/blobs{/sha}"));
		links.setBranches(new Link(baseUrl + "repos/"
				+ repositoryObject.getName() + "/branches{/branch}"));
		links.setTags(new Link(baseUrl + "repos/" + repositoryObject.getName()
				+ "/tags/"));
		links.setTrees(new Link(baseUrl + "repos/" + repositoryObject.getName()
				+ "/trees{/sha}"));
		links.setGitCommits(new Link(baseUrl + "repos/"
				+ repositoryObject.getName() + "/commits{/sha}"));
		links.setGitRefs(new Link(baseUrl + "repos/"
				+ repositoryObject.getName() + "/refs{/sha}"));
		links.setGitTags(new Link(baseUrl + "repos/"
				+ repositoryObject.getName() + "/tag-by-sha{/sha}"));
		repositoryObject.set_links(links);
		return repositoryObject;
	}

	/**
	 * Lists branches, filters them with includeBranches and sorts them by name (case-insensitive)
	 * or by Branch's own order. It also records the min and max ahead/behind counts relative to
	 * the default branch. With branchName set, an exact full ref match stops the scan, and
	 * otherwise the first short-name match is used. Paging then takes a sublist of the sorted
	 * result.
	 */
	private Branches getBranches(final String baseUrl,
			final org.eclipse.jgit.lib.Repository repository,
			final String repoKey, final String branchName,
			final boolean fullCommit, final String defaultBranch,
			final String includeBranches, final String sortBy,
			final Integer limit, final Integer start)
			throws GitAPIException, AppException, IOException {
		final List<Branch> branchList = new ArrayList<Branch>();
		final Branches branches = new Branches();
		try (Git git = new Git(repository);) {
			List<Ref> refs = git.branchList().call();
			Branch nameMatchBranch = null;
			// Looking up the default branch calls the public getBranch, which calls this method
			// again with a branch name but no default branch, so the nested call computes no
			// divergence and does not recurse further.
			final Branch dftBranch = Strings.isNullOrEmpty(defaultBranch) ? null
					: getBranch(baseUrl, repoKey, defaultBranch);
			// -1 marks "no branch with divergence seen yet", so these totals are set on the result
			// only when at least one listed branch had divergence data.
			int maxAhead = -1, maxBehind = -1, minAhead = -1, minBehind = -1;
			for (Ref ref : refs) {
				Branch branch = getBranch(baseUrl, repository, repoKey, ref,
						fullCommit, dftBranch);
				if (isBranchIncluded(repository, branch, includeBranches)) {
					// Divergence totals are collected only when listing all branches, not during a
					// name lookup.
					if (branchName == null) {
						branchList.add(branch);
						if (branch.getDivergence() != null) {
							if (branch.getDivergence().getAhead() > maxAhead) {
								maxAhead = branch.getDivergence().getAhead();
							}
							if (branch.getDivergence().getBehind() > maxBehind) {
								maxBehind = branch.getDivergence().getBehind();
							}
							if ((minAhead == -1)
									|| (branch.getDivergence().getAhead() < minAhead)) {
								minAhead = branch.getDivergence().getAhead();
							}
							if ((minBehind == -1)
									|| (branch.getDivergence().getBehind() < minBehind)) {
								minBehind = branch.getDivergence().getBehind();
							}
						}
					} else {
						if (branchName.equals(branch.getFullname())) {
							branchList.add(branch);
							break;
						}
						if ((branchName.equals(branch.getName()))
								&& (nameMatchBranch == null)) {
							nameMatchBranch = branch;
						}
					}
				}
			}
			if ((branchName != null) && (branchList.size() == 0)
					&& (nameMatchBranch != null)) {
				branchList.add(nameMatchBranch);
			}
			if ("name".equals(sortBy)) {
				Collections.sort(branchList, new Comparator<Branch>() {
					@Override
					public int compare(final Branch b1, final Branch b2) {
						return b1.getName().compareToIgnoreCase(b2.getName());
					}
				});
			} else {
				Collections.sort(branchList);
			}
			int startNumber = start != null && start >= 0 ? start : 0;
			int branchLimit = limit == null ? -1 : limit;
			List<Branch> limitedBranchList;
			// Page bounds: with 30 branches, start 10 and limit 15 the page is sublist 10 to 25,
			// and notIncludedCount is 5. A limit running past the end is cut at the list size. The
			// start must not exceed the number of matching branches, or subList throws.
			if (startNumber == 0 && branchLimit < 0) {
				limitedBranchList = branchList;
			} else {
				int toIndex = branchLimit >= 0
						&& (startNumber + branchLimit) <= branchList.size() ? startNumber
						+ branchLimit
						: branchList.size();
				limitedBranchList = branchList.subList(startNumber, toIndex);
			}
			branches.setBranches(limitedBranchList);
			if ((limitedBranchList.size() < (branchList.size() - startNumber))) {
				branches.setNotIncludedCount((branchList.size()
						- limitedBranchList.size() - startNumber));
			}
			if (maxAhead != -1) {
				branches.setMaxAhead(maxAhead);
			}
			if (maxBehind != -1) {
				branches.setMaxBehind(maxBehind);
			}
			if (minAhead != -1) {
				branches.setMinAhead(minAhead);
			}
			if (minBehind != -1) {
				branches.setMinBehind(minBehind);
			}
			return branches;
		}
	}

	/**
	 * No filter, or any value other than "active" or "merged", keeps every branch. "active" keeps
	 * branches ahead of the default branch and non-default branches whose last reflog entry says
	 * they were created via REST. "merged" keeps non-default branches that are not ahead and were
	 * not created that way. The default branch matches neither filter, because its divergence is
	 * null and it is flagged as default.
	 */
	private boolean isBranchIncluded(
			org.eclipse.jgit.lib.Repository repository, Branch branch,
			String includeBranches) throws IOException {
		if (Strings.isNullOrEmpty(includeBranches)) {
			return true;
		}
		if ("active".equals(includeBranches)) {
			if ((branch.getDivergence() != null)
					&& (branch.getDivergence().getAhead() > 0)) {
				return true;
			} else if (!branch.isDefaultBranch()) {
				return isNewBranch(repository, branch.getFullname());
			}
		} else if ("merged".equals(includeBranches)) {
			if (!branch.isDefaultBranch()) {
				if ((branch.getDivergence() == null)
						|| (branch.getDivergence().getAhead() <= 0)) {
					return !isNewBranch(repository, branch.getFullname());
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Looks only at the most recent reflog entry of the branch; a branch whose last update came
	 * from elsewhere no longer counts as new even if it was first created via REST.
	 */
	private boolean isNewBranch(org.eclipse.jgit.lib.Repository repository,
			String branchName) throws IOException {
		ReflogReader reflogReader = repository.getReflogReader(branchName);
		ReflogEntry reflogEntry = reflogReader.getLastEntry();
		if (reflogEntry != null) {
			String comment = reflogEntry.getComment();
			if (comment != null) {
				return comment.startsWith("created via REST");
			}
		}
		return false;
	}

	/**
	 * Builds a branch with its sha, self link and commit link. When a default branch is given, it
	 * marks the branch as default on a full ref name match and attaches the cached divergence from
	 * the default branch.
	 */
	private Branch getBranch(final String baseUrl,
			final org.eclipse.jgit.lib.Repository repository,
			final String repoKey, final Ref ref, final boolean fullCommit,
			final Branch defaultBranch) {
		final Branch branch = new Branch(repository, ref, baseUrl, repoKey,
				fullCommit, utilities);
		branch.setSha(ref.getObjectId().getName());
		branch.get_links().setSelf(
				new Link(baseUrl + "repos/" + repoKey + "/branches/"
						+ branch.getName() + "/"));
		branch.getCommit()
				.get_links()
				.setSelf(
						new Link(baseUrl + "repos/" + repoKey + "/commits/"
								+ branch.getCommit().getSha() + "/"));
		if (defaultBranch != null) {
			if (defaultBranch.getFullname().equals(branch.getFullname())) {
				branch.setDefaultBranch(true);
			}
			final BranchDivergence branchDivergence = getDivergence(repoKey,
					defaultBranch, branch);
			if (branchDivergence != null) {
				branch.setDivergence(branchDivergence);
			}
		}
		return branch;
	}

	/**
	 * Returns null when both branches share a short name, so a branch is never compared with
	 * itself; other pairs are answered by the divergence cache.
	 */
	private BranchDivergence getDivergence(String repository, Branch baseBranch,
			Branch compareToBranch) throws RevisionSyntaxException {
		BranchDivergence branchDivergence = null;
		if (!baseBranch.getName().equals(compareToBranch.getName()))
			branchDivergence = divergenceCache.getBranchDivergence(repository,
					baseBranch, compareToBranch);
		return branchDivergence;
	}

	/**
	 * Adds a templated download link whose {format} placeholder the client fills with one of the
	 * archive formats accepted by download.
	 */
	private Tag getTag(final String baseUrl,
			final org.eclipse.jgit.lib.Repository repository,
			final String repoKey, final Ref ref, final boolean fullCommit) {
		final Tag tag = new Tag(repository, ref, baseUrl, repoKey, fullCommit,
				utilities);
		tag.get_links().setSelf(
				new Link(baseUrl + "repos/" + repoKey + "/tags/"
						+ tag.getName() + "/"));
		Link downloadLink = new Link(baseUrl + "repos/" + repoKey
				+ "/download?refspec=" + tag.getName() + "&format={format}");
		downloadLink.setTemplated(true);
		tag.get_links().setDownload(downloadLink);
		return tag;
	}

	/**
	 * Grows a prefix of the path one segment at a time until repository.resolve accepts it, so the
	 * shortest resolvable prefix is taken as the ref and the rest is the path. For example,
	 * "feature/x/src/a.txt" gives refspec "feature/x" and path "src/a.txt" when only "feature/x"
	 * resolves. Errors from resolve count as no match. If no prefix resolves, the refspec stays
	 * null and the whole input is the path. A path equal to the ref leaves the path null.
	 */
	private ParsedPath getParsedPath(final String repoKey, final String path)
			throws AppException, IOException {
		if ((path != null) && (path.length() != 0)) {
			try (org.eclipse.jgit.lib.Repository repository = utilities
					.getRepository(repoKey)) {
				ParsedPath parsedPath = new ParsedPath();
				String[] segments = path.split("/");
				StringBuffer sb = new StringBuffer();
				boolean refFound = false;
				for (String segment : segments) {
					if (sb.length() > 0) {
						sb.append("/");
					}
					sb.append(segment);
					try {
						ObjectId objectId = repository.resolve(sb.toString());
						if (objectId != null) {
							refFound = true;
							break;
						}
					} catch (Exception e) {
					}
				}
				if (refFound) {
					parsedPath.setRefspec(sb.toString());
					if (path.length() > parsedPath.getRefspec().length() + 1) {
						parsedPath.setPath(path.substring(parsedPath
								.getRefspec().length() + 1));
					}
				} else {
					parsedPath.setPath(path);
				}
				return parsedPath;
			}
		}
		throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
				"InvalidRefspec",
				"Refspec and path could not be parsed because file_path was not passed.",
				null, null);
	}

	/**
	 * Resolves the sha and parses the commit. A parse error whose message starts with "Missing
	 * unknown" is treated like an unresolvable sha, and both end in 404 InvalidSha; every other
	 * failure is rethrown.
	 */
	private RevCommit getCommit(String sha, org.eclipse.jgit.lib.Repository repository, RevWalk rw)
			throws Exception {
		RevCommit revCommit = null;
		ObjectId refId = repository.resolve(sha);
		if (refId != null) {
			try {
				revCommit = rw.parseCommit(refId);
			} catch (Exception e) {
				if (e.getMessage() == null
						|| (!e.getMessage().startsWith("Missing unknown"))) {
					throw e;
				}
			}
		}
		if (revCommit == null) {
			throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
					"InvalidSha", sha + " could not be resolved", null, null);
		}
		return revCommit;
	}

	/**
	 * Reads the note on the tag's commit from refs/notes/tags. Any AppException, such as the 404
	 * from getNote when there is no note, just leaves the note empty. Other exceptions become a
	 * warning message stored with the tag detail.
	 */
	private void setTagDetail(Tag tag, String baseUrl, String repoKey) {
		Note note = null;
		String noteWarning = null;
		try {
			note = getNote(repoKey, tag.getCommit().getSha(),
					"refs/notes/tags");
		} catch (Exception e) {
			if (!(e instanceof AppException)) {
				noteWarning = e.getMessage();
			}
		}
		tag.setTagDetail(baseUrl, repoKey, note, noteWarning);
	}

	/**
	 * Stamps the path with the last commit that touched it under refspec (the default branch when
	 * refspec is empty). The full Commit is added to contents only the first time its sha appears,
	 * and the shared commits list records the shas already added.
	 */
	private void getLastCommitForPath(final CurrentUser user, final String baseUrl,
			final String repoKey,
			final org.eclipse.jgit.lib.Repository repository, String refspec,
			final Contents contents, List<String> commits,
			final Path path) throws Exception {
		if (Strings.isNullOrEmpty(refspec)) {
			refspec = getDefaultBranchName(user, repoKey);
		}
		RevCommit revCommit = utilities.getLastCommit(repository, path.getPath(), refspec);
		if (revCommit != null) {
			path.setCommit(revCommit.getId().getName());
		}
		if ((path.getCommit() != null) && (!commits.contains(path.getCommit()))) {
			Commit lastCommit = utilities.getCommit(baseUrl, repoKey, revCommit, false);
			contents.addCommit(lastCommit);
			commits.add(path.getCommit());
		}
	}
}
