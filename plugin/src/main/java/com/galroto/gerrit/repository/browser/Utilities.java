/*
 * Serves a Git repository browser on top of the repositories Gerrit manages, turning JGit objects
 * into the REST model types: repositories, refs, commits, trees, blobs, file listings with
 * contents, history with optional rename following, commit diffs with stats and patches, blame
 * lines, notes, archives and LFS pointers. Lookups by name almost all go through resolveRefspec
 * first, so branch short names and annotated tags resolve the same way everywhere. Blob bytes at a
 * path are read through getByteContent, which getPath, getLfs, getSymlinkTarget and
 * getSubmoduleMap share. Every REST link is built by joining baseUrl, "repos/", the repository key
 * and a route segment. The injected LastCommitCache maps a resolved ref id and a path to the last
 * commit touching that path, so repeat getLastCommit calls skip the history walk.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.repository.browser.caches.LastCommitCache;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.CommitsWithPath;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileLines;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Lfs;
import com.galroto.gerrit.repository.browser.model.Line;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Note;
import com.galroto.gerrit.repository.browser.model.Path;
import com.galroto.gerrit.repository.browser.model.PathRename;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.Stats;
import com.galroto.gerrit.repository.browser.model.Submodule;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.galroto.gerrit.repository.browser.model.Tree;
import com.galroto.gerrit.repository.browser.model.TreeNode;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.change.ArchiveFormat;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.AddNoteCommand;
import org.eclipse.jgit.api.ArchiveCommand;
import org.eclipse.jgit.api.BlameCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.RemoveNoteCommand;
import org.eclipse.jgit.api.ShowNoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.attributes.Attribute;
import org.eclipse.jgit.attributes.Attributes;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.BlobBasedConfig;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevBlob;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Utilities {
    /**
     * One MimeUtil2 shared by every instance and thread; the static block registers its detectors
     * once, and getMimeType merges what all of them report.
     */
    private static final MimeUtil2 mimeUtil = new MimeUtil2();

    /**
     * The pattern carries no zone; getUtcDateString converts to UTC before formatting and appends
     * "Z" itself.
     */
    public static final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final DateTimeZone utc = DateTimeZone.forID("UTC");
    private static final Logger LOG = LoggerFactory.getLogger(Utilities.class);
    /**
     * Dereferenced with get() on every use in getLastCommit rather than once here; entries are
     * keyed by the resolved ref object id plus the path and hold a commit SHA string.
     */
    private final Provider<LastCommitCache> cache;
    private final GitRepositoryManager repositoryManager;
    private final LfsUtilities lfs;

    static {
        // Detection by file extension and by magic bytes is always registered; the Windows
        // registry detector is added only when the os.name property says Windows.
        mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
        mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
        if (isWin32()) {
            mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.WindowsRegistryMimeDetector");
        }
    }

    @Inject
    Utilities(Provider<LastCommitCache> cache, GitRepositoryManager repositoryManager, LfsUtilities lfs) {
        this.cache = cache;
        this.repositoryManager = repositoryManager;
        this.lfs = lfs;
    }

    /**
     * The ".git" suffix is stripped before parsing, so "tools.git" and "tools" open the same
     * project. A missing project becomes a 404 AppException with code RepositoryNotFound. The
     * returned Repository is AutoCloseable and is not closed here.
     */
    public Repository getRepository(String name) throws AppException, IOException {
        try {
            return repositoryManager.openRepository(Project.NameKey.parse(ProjectUtil.stripGitSuffix(name)));
        } catch (RepositoryNotFoundException e) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "RepositoryNotFound",
                    "Repository " + ProjectUtil.stripGitSuffix(name) + " not found", null, null);
        }
    }

    /**
     * Delegates to getRefs with the "refs/heads/" prefix; fullName puts that prefix back on each
     * name, and maxCount truncates the list after it is sorted and reversed.
     */
    public List<Reference> getLocalBranches(Repository repository, boolean fullName, int maxCount) throws IOException {
        return getRefs(repository, "refs/heads/", fullName, maxCount);
    }

    /**
     * Same as the full overload with noContents and selfOnly both false, so a file path returns
     * its contents and a directory path returns its children.
     */
    public List<Path> getFolderOrFileContents(String repoKey, String canonicalWebUrl, String baseUrl,
                                              String refspec, Repository repository,
                                              String path, RevCommit commit,
                                              String collapseEmptyDirectories,
                                              Map<String, Submodule> submoduleMap,
                                              ProjectUtilities projectUtilities
                                              ) throws Exception {
        return getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl, refspec, repository, path, commit, collapseEmptyDirectories, false, false, submoduleMap, projectUtilities);
    }

    /**
     * Finds what lies at path in the commit's tree. A first recursive walk checks for a file at
     * exactly that path and returns it alone. Otherwise a non-recursive walk descends to the
     * directory and lists its direct children, or only the directory itself when selfOnly is set.
     * An empty path lists the root. A non-empty path that yields nothing throws 404 FileNotFound,
     * and the result is sorted by Path's natural order.
     */
    public List<Path> getFolderOrFileContents(String repoKey, String canonicalWebUrl, String baseUrl,
                                              String refspec, Repository repository,
                                              String path, RevCommit commit,
                                              String collapseEmptyDirectories, boolean noContents, boolean selfOnly,
                                              Map<String, Submodule> submoduleMap,
                                              ProjectUtilities projectUtilities
                                              ) throws Exception {
        List<Path> pathList = new ArrayList<>();

        // Without a commit the refspec is resolved through getCommit, which throws 404 RefNotFound
        // rather than returning null.
        if (commit == null) {
            commit = getCommit(repository, refspec);
        }

        List<TreeFilter> filters = new ArrayList<>();
        if (!Strings.isNullOrEmpty(path)) {
            filters.add(PathFilter.create(path));
        }

        // The host of the canonical web URL is what getSubmoduleMap compares submodule URLs
        // against to decide whether they live on this server.
        String host = new URI(canonicalWebUrl).getHost();

        // bypassEmptyTree passes the map back in on its nested calls, so .gitmodules is parsed
        // only once per top-level listing.
        if (submoduleMap == null) {
            submoduleMap = getSubmoduleMap(host, repoKey, repository, commit.getTree(), projectUtilities);
        }
        // first try and see if the "path" is one file.
        if (!Strings.isNullOrEmpty(path)) {
            // A subtree may have the same path as a file entry;
            // filePathAndExists will be set to "true" if we actually find a file at this path
            Boolean filePathAndExists = false;
            // In recursive mode the walk reports only leaf entries, so if path is a directory only
            // its descendants come back and none of them equals path; the loop stops at the first
            // exact match.
            try (TreeWalk tw = new TreeWalk(repository);) {

                tw.addTree(commit.getTree());
                tw.setRecursive(true);
                setTreeFilters(tw, filters);

                while (tw.next()) {

                    if (tw.getPathString().equals(path)) {
                        if (!tw.isSubtree()) {
                            filePathAndExists = true;
                            // noContents is inverted into getPath's getContents flag, and basePath
                            // equals the entry's own path, so the name falls through to the last
                            // path segment.
                            pathList.add(getPath(repository, repoKey, baseUrl, refspec, tw, path, commit, submoduleMap, !noContents));
                        }
                        break;
                    }
                }
                if (filePathAndExists) {
                    // we found a file path, so we can return the metadata
                    return pathList;
                }
            }
        }

        // try and see if it's a folder.
        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(commit.getTree());

            if (!Strings.isNullOrEmpty(path)) {
                // this is not a file, so look for folder contents
                setTreeFilters(tw, filters);
                // With the path filter and no recursion the walk first reports each ancestor
                // directory of path, one level at a time.
                tw.setRecursive(false);

                boolean foundFolder = false;
                while (tw.next()) {
                    // Entering every subtree until the folder is found walks down toward it.
                    // Example for path "a/b": "a" is entered, then "a/b" is entered on this same
                    // pass before foundFolder turns true, so its children "a/b/x" and "a/b/c" are
                    // reported next; after that no subtree is entered, so "a/b/c" shows up only as
                    // one entry.
                    if (!foundFolder && tw.isSubtree()) {
                        tw.enterSubtree();
                    }

                    if (tw.getPathString().equals(path)) {
                        foundFolder = true;
                        // selfOnly returns just the directory's own entry with its contents flag,
                        // which getFileLines uses to learn what kind of thing sits at a path.
                        if (selfOnly) {
                            pathList.add(getPath(repository, repoKey, baseUrl, refspec, tw, path, commit, submoduleMap, !noContents));
                            break;
                        } else {
                            // Skips adding the folder itself among its own children.
                            continue;
                        }
                    }

                    if (foundFolder) {
                        // Children are always built without contents, however noContents is set.
                        Path pathToAdd = getPath(repository, repoKey, baseUrl, refspec, tw, path, commit, submoduleMap, false);
                        // Only the exact string "1" turns collapsing on; a child directory whose
                        // only entry is one directory is replaced by the deepest directory in that
                        // chain.
                        if (pathToAdd.getType().equals("dir") && "1".equals(collapseEmptyDirectories)) {
                            pathList.add(bypassEmptyTree(pathToAdd, repoKey, canonicalWebUrl, baseUrl, refspec, repository, commit, submoduleMap, projectUtilities));
                        } else {
                            pathList.add(pathToAdd);
                        }
                    }
                }
            } else {
                // get initial listing of top-level folder/file
                tw.setRecursive(false);
                // With an empty path the filter list is empty, so setTreeFilters leaves the walk
                // unfiltered and every top-level entry is listed.
                setTreeFilters(tw, filters);
                while (tw.next()) {
                    // A null basePath makes getPath name each entry by its last path segment.
                    Path pathToAdd = getPath(repository, repoKey, baseUrl, refspec, tw, null, commit, submoduleMap, false);
                    if (pathToAdd.getType().equals("dir") && "1".equals(collapseEmptyDirectories)) {
                        pathList.add(bypassEmptyTree(pathToAdd, repoKey, canonicalWebUrl, baseUrl, refspec, repository, commit, submoduleMap, projectUtilities));
                    } else {
                        pathList.add(pathToAdd);
                    }
                }
            }
        }

        // An empty root listing for an empty path returns an empty list instead of throwing.
        if (pathList.isEmpty() && !Strings.isNullOrEmpty(path)) {
            throw getPathNotFoundException(path, refspec);
        } else {
            Collections.sort(pathList);
            return pathList;
        }
    }

    /**
     * No filter leaves the walk unfiltered, one is set directly, and two or more are combined so
     * an entry must pass all of them.
     */
    private void setTreeFilters(TreeWalk tw, List<TreeFilter> filters) {
        if (!filters.isEmpty()) {
            if (filters.size() == 1) {
                tw.setFilter(filters.get(0));
            } else {
                tw.setFilter(AndTreeFilter.create(filters));
            }
        }
    }

    /**
     * Parses the .gitmodules blob at the root of revTree into Submodule records keyed by their
     * path. A tree without .gitmodules yields an empty map because getByteContent returns null
     * when nothing matches, and an unparsable file is logged and also yields an empty map.
     * Subsections lacking a "path" key are left out, and if two subsections share a path,
     * whichever is put last stays.
     */
    public Map<String, Submodule> getSubmoduleMap(String host, String repoKey, Repository repository,
                                                  RevTree revTree, ProjectUtilities projectUtilities) throws AppException, URISyntaxException {
        Map<String, Submodule> submoduleMap = new HashMap<>();

        byte[] content = getByteContent(repository, revTree, ".gitmodules");

        if (content != null) {
            BlobBasedConfig config = null;
            try {
                // A null base config means only the keys written in .gitmodules itself are
                // visible.
                config = new BlobBasedConfig(null, content);
            } catch (ConfigInvalidException e) {
                LOG.warn(".gitmodules contents not a valid Git style configuration.", e);
            }

            if (config != null) {
                Set<String> subsections = config.getSubsections("submodule");
                for (String subsection : subsections) {
                    String path = config.getString("submodule", subsection, "path");

                    if (path != null) {
                        Submodule submodule = new Submodule();
                        submodule.setId(subsection);
                        submodule.setPath(path);
                        submodule.setUrl(config.getString("submodule", subsection, "url"));
                        submodule.setBranch(config.getString("submodule", subsection, "branch"));

                        String server = null;
                        // Only a URL the Submodule reports as not relative is parsed for a host; a
                        // URL with no host leaves server null, so it cannot count as the same
                        // server.
                        if (!submodule.isRelative()) {
                            server = new URI(submodule.getUrl()).getHost();
                        }

                        // Same server means a relative URL or a host equal to this server's host
                        // ignoring case.
                        if (submodule.isRelative() || (server != null && server.equalsIgnoreCase(host))) {
                            submodule.setSameServer(true);

                            // pull out the path to precisely pull out the project name when it differs from the repository name
                            String urlExtractedPath = new URI(submodule.getUrl()).getPath();
                            // Tries ever longer trailing segments of the URL path as a project
                            // name, shortest first, and keeps the first one the repository manager
                            // lists. Example "/a/b/c.git": it tries "c", then "b/c", then "a/b/c",
                            // then stops once lastIndexOf reaches index 0. A path with no earlier
                            // slash gives -1, so the whole path is tried once and the loop ends.
                            int fromIndex = urlExtractedPath.length() - 1;
                            String project;
                            // check to see if this is a project we know about
                            while (fromIndex > 0) {
                                fromIndex = urlExtractedPath.lastIndexOf('/', fromIndex - 1);
                                project = ProjectUtil.stripGitSuffix(urlExtractedPath.substring(fromIndex + 1));
                                if (repositoryManager.list().contains(new Project.NameKey(project))) {
                                    submodule.setProject(project);
                                    // Marks a submodule that points back at the repository being
                                    // browsed.
                                    submodule.setSameRepository(repoKey.equals(project));
                                    break;
                                }
                            }
                        }
                        // The lookups through projectUtilities run only for a same-server
                        // submodule that resolved to a different known project.
                        if (submodule.isSameServer() && !submodule.isSameRepository()
                                && submodule.getProject() != null) {
                            submodule.setTeamForgeProject(projectUtilities.getTeamForgeProject(submodule.getProject()));
                            submodule.setTeamForgeRepository(projectUtilities.getTeamForgeRepository(submodule.getProject()));
                        }
                        submoduleMap.put(path, submodule);
                    }
                }
            }
        }

        return submoduleMap;
    }

    /**
     * True only when a leaf entry sits at exactly path in the commit's tree; a missing path or a
     * directory gives false.
     */
    public boolean isFile(Repository repository, RevCommit commit, String path) throws MissingObjectException,
            IncorrectObjectTypeException, CorruptObjectException, IOException {
        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(commit.getTree());
            tw.setRecursive(true);
            tw.setFilter(PathFilter.create(path));

            while (tw.next()) {
                if (tw.getPathString().equals(path)) {
                    if (!tw.isSubtree()) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Follows a chain of directories that each contain a single directory and returns the deepest
     * one. Example: "a" holds only "a/b", which holds only "a/b/c", which holds files, so the Path
     * for "a/b/c" is returned. The nested listings pass null for collapseEmptyDirectories so they
     * do not collapse on their own; the recursion here does the descending.
     */
    private Path bypassEmptyTree(Path path, String repoKey, String canonicalWebUrl, String baseUrl, String refspec,
                                 Repository repository, RevCommit commit, Map<String, Submodule> submoduleMap,
                                 ProjectUtilities projectUtilities) throws Exception {
        List<Path> children = getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl, refspec,
                repository, path.getPath(), commit, null, submoduleMap, projectUtilities);
        if (children.size() == 1 && children.get(0).getType().equals("dir")) {
            return bypassEmptyTree(children.get(0), repoKey, canonicalWebUrl, baseUrl, refspec,
                    repository, commit, submoduleMap, projectUtilities);
        } else {
            return path;
        }
    }

    /**
     * Returns the newest commit reachable from refName that changes path, or the ref's own commit
     * when path is empty. A cache hit is re-read by SHA; otherwise a one-commit log is run and its
     * result stored. Returns null when no commit touches the path, and throws 404 RefNotFound if
     * refName does not resolve.
     */
    public RevCommit getLastCommit(Repository repository, String path, String refName) throws Exception {
        ObjectId objectId = resolveRefspec(repository, refName);
        if (objectId == null) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "RefNotFound",
                    refName + " could not be resolved", null, null);
        }
        // The key uses the resolved object id, not the ref name, so after a branch moves the old
        // entry is no longer consulted.
        String commitSha = this.cache.get().get(objectId.getName(), path);
        if (commitSha != null) {
            RevCommit revCommit = getCommit(repository, commitSha);
            if (revCommit != null) {
                return revCommit;
            }
        }
        try (Git git = new Git(repository)) {
            LogCommand logCommand = git.log();
            // the objectId may not always be parsed correctly as a Commit
            // The call to 'add' expects it to, and may throw an exception if it doesn't
            // we must default to the parsed Commit and its objectId in that case.
            try {
                logCommand = logCommand.add(objectId);
            } catch (Exception e) {
                RevCommit rc = getCommit(repository, objectId.getName());
                if (rc != null) {
                    logCommand.add(rc.getId());
                }
            }
            if (!Strings.isNullOrEmpty(path)) {
                // Restricts the log to commits that change this path.
                logCommand.addPath(path);
            }

            logCommand.setMaxCount(1);
            Iterable<RevCommit> commits = logCommand.call();
            if (commits == null) {
                return null;
            }
            Iterator<RevCommit> iterator = commits.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            RevCommit revCommit = iterator.next();
            // Only a found commit is cached; a null result is looked up again next time.
            this.cache.get().put(objectId.getName(), path, revCommit.getId().getName());
            return revCommit;
        }
    }

    /**
     * Attaches message as a note on the commit; with an empty notesRef JGit's default notes ref is
     * used. The returned Note carries the note blob's id and the message exactly as passed in.
     */
    public Note addNote(Repository repository, RevCommit commit, String notesRef, String message) throws Exception {
        try (Git git = new Git(repository)) {
            AddNoteCommand addNoteCommand = git.notesAdd().setObjectId(commit).setMessage(message);
            if (!Strings.isNullOrEmpty(notesRef)) {
                addNoteCommand = addNoteCommand.setNotesRef(notesRef);
            }
            org.eclipse.jgit.notes.Note gitNote = addNoteCommand.call();
            Note note = new Note();

            note.setSha(gitNote.getData().getName());
            note.setNoteOnSha(commit.getId().getName());
            note.setData(message);

            return note;
        }
    }

    /**
     * An empty notesRef removes the note from JGit's default notes ref.
     */
    public void deleteNote(Repository repository, RevCommit commit, String notesRef) throws Exception {
        try (Git git = new Git(repository)) {
            RemoveNoteCommand removeNoteCommand = git.notesRemove().setObjectId(commit);
            if (!Strings.isNullOrEmpty(notesRef)) {
                removeNoteCommand = removeNoteCommand.setNotesRef(notesRef);
            }
            removeNoteCommand.call();
        }
    }

    /**
     * Returns null, not an empty list, when the commit has no note; otherwise one Note whose data
     * is the note blob decoded by decodeString. Only a null notesRef falls back to the default
     * notes ref.
     */
    public List<Note> getNote(Repository repository, RevCommit commit, String notesRef) throws GitAPIException,
            MissingObjectException, IOException {
        List<Note> notes = null;

        try (Git git = new Git(repository)) {
            ShowNoteCommand showNoteCommand = git.notesShow().setObjectId(commit);
            if (notesRef != null) {
                showNoteCommand.setNotesRef(notesRef);
            }
            org.eclipse.jgit.notes.Note gitNote = showNoteCommand.call();

            if (gitNote != null) {
                notes = new ArrayList<>();
                Note note = new Note();

                note.setSha(commit.getName());
                note.setSha(gitNote.getData().getName());
                note.setNoteOnSha(commit.getId().getName());

                ObjectLoader loader = repository.open(gitNote.getData());
                byte[] contents = getBytes(loader);
                // With no preferred charsets decodeString tries UTF-8, then ISO-8859-1, then the
                // platform default.
                note.setData(decodeString(contents, (String[]) null));
                notes.add(note);
            }

        }
        return notes;
    }

    /**
     * Resolves through resolveRefspec, so a short branch name or an annotated tag reaches its
     * commit. Never returns null: an unresolvable name throws 404 RefNotFound, and a resolved
     * object that is not a commit makes parseCommit throw.
     */
    public RevCommit getCommit(Repository repository, String objectId) throws Exception {
        RevCommit commit = null;
        ObjectId branchObject = resolveRefspec(repository, objectId);
        if (branchObject == null) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "RefNotFound",
                    objectId + " not found", null, null);
        }
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit rev = walk.parseCommit(branchObject);
            commit = rev;
        }
        return commit;
    }

    /**
     * The end commit is passed as find's start and the start commit as its end, so the list holds
     * what RevWalkUtils.find yields walking from end back toward start.
     */
    public List<RevCommit> findCommits(Repository repository, String start, String end)
            throws RevisionSyntaxException, AmbiguousObjectException, IncorrectObjectTypeException, IOException {
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId startId = repository.resolve(start);
            RevCommit startCommit = walk.parseCommit(startId);
            ObjectId endId = repository.resolve(end);
            RevCommit endCommit = walk.parseCommit(endId);
            return RevWalkUtils.find(walk, endCommit, startCommit);
        }
    }

    /**
     * Lists commits for an optional path, starting at refName or, without it, at every local
     * branch tip. startSha skips commits until that SHA is met, so paging can resume from it. With
     * followRenames "1" and a path, history is walked once per name the path had, each pass under
     * the next older name found by getRenamedPath. Otherwise one filtered walk runs with limit -1
     * meaning unlimited. An empty result for a given path throws 404.
     */
    public CommitsWithPath getCommits(Repository repository, String path, String followRenames, String startSha,
                                      String refName, int limit) throws Exception {
        List<RevCommit> commits = new ArrayList<>();
        List<ObjectId> startIds = null;
        if (!Strings.isNullOrEmpty(refName)) {
            ObjectId objectId = resolveRefspec(repository, refName);

            if (objectId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refName + " could not be resolved", null, null);
            }
            startIds = new ArrayList<>();
            startIds.add(objectId);
        } else {
            startIds = getStartIds(repository);
        }

        // do the expensive logic only when path is provided and followRenames=1
        if (path != null && "1".equals(followRenames)) {
            // Stays null until the first collected commit, then records once whether the path is a
            // file; only files get rename records.
            Boolean includePathRenames = null;
            // workingPath is the name the next pass searches for, followPath is the name of the
            // current pass and is returned with the commits, and newPath is the name of the pass
            // before, meaning the newer name.
            String workingPath = path;
            String followPath = path;
            String newPath = path;
            List<PathRename> pathRenames = null;
            RevCommit startCommit = null;
            int count = 0;
            try (Git git = new Git(repository)) {
                // Declared outside the loop so once startSha has been met, later rename passes
                // include all their commits.
                boolean includeCommit = Strings.isNullOrEmpty(startSha);
                do {
                    boolean commitAdded = false;
                    followPath = workingPath;

                    try (RevWalk walk = new RevWalk(repository)) {
                        PathRename pathRename = null;
                        List<PathFilter> pathFilters = new ArrayList<>();
                        pathFilters.add(PathFilter.create(workingPath));
                        // Pairing the path filter with ANY_DIFF yields only commits that change
                        // this path.
                        walk.setTreeFilter(AndTreeFilter.create(PathFilterGroup.create(pathFilters), TreeFilter.ANY_DIFF));

                        for (ObjectId objectId : startIds) {
                            walk.markStart(walk.lookupCommit(objectId));
                        }

                        String previousCommit = null;
                        for (RevCommit commit : walk) {
                            if (commit.getName().equals(startSha)) {
                                includeCommit = true;
                            }

                            if (!includeCommit) {
                                continue;
                            }

                            // startCommit is the last commit collected. A commit equal to it is
                            // passed over without clearing it, while any other already-collected
                            // commit clears startCommit to null, which ends the rename following
                            // after this pass.
                            if (!commit.equals(startCommit)) {
                                // skip commits that were already collected
                                if (commits.contains(commit)) {
                                    startCommit = null;
                                } else {
                                    startCommit = commit;
                                    commits.add(commit);
                                    commitAdded = true;
                                    count++;

                                    // only check once whether the path is a file
                                    if (includePathRenames == null) {
                                        includePathRenames = isFile(repository, commit, newPath);
                                    }
                                    // add path rename record
                                    if (pathRename == null && includePathRenames && !followPath.equals(path)) {
                                        pathRename = new PathRename();
                                        pathRename.setOldPath(followPath);
                                        pathRename.setNewPath(newPath);
                                        // previousCommit is the SHA of the commit this pass
                                        // yielded just before, including one passed over above, or
                                        // null if none came before.
                                        pathRename.setCommit(previousCommit);
                                        if (pathRenames == null) {
                                            pathRenames = new ArrayList<>();
                                        }
                                        pathRenames.add(pathRename);
                                    }
                                }
                                // The equality test means a limit of -1 never stops collection.
                                if (count == limit) {
                                    break;
                                }
                            }

                            previousCommit = commit.getName();
                        }
                    }

                    // Another pass runs only if this one added commits, ended on a new commit, and
                    // the limit was not reached.
                    if (commitAdded && startCommit != null && count != limit) {
                        // we found all the commits for a particular path (path contents)
                        // so work back through history to find potential previous names
                        newPath = followPath;
                        // getRenamedPath returns null when no earlier name is found, which ends
                        // the loop.
                        workingPath = getRenamedPath(repository, git, limit, workingPath, startCommit);
                    } else {
                        if (commits.isEmpty()) {
                            throw getPathNotFoundException(path, refName);
                        }
                        // Any other outcome returns at once, with followPath naming the oldest
                        // name searched.
                        return new CommitsWithPath(commits, followPath, pathRenames);
                    }
                } while (workingPath != null);

                if (commits.isEmpty()) {
                    throw getPathNotFoundException(path, refName);
                }
                return new CommitsWithPath(commits, followPath, pathRenames);
            }
        } else {
            try (RevWalk walk = new RevWalk(repository)) {
                if (!Strings.isNullOrEmpty(path)) {
                    List<PathFilter> pathFilters = new ArrayList<>();
                    pathFilters.add(PathFilter.create(path));
                    walk.setTreeFilter(AndTreeFilter.create(PathFilterGroup.create(pathFilters), TreeFilter.ANY_DIFF));
                }

                for (ObjectId objectId : startIds) {
                    walk.markStart(walk.lookupCommit(objectId));
                }
                // count starts at 1, so with limit 5 commits one to five are added and the sixth
                // breaks the loop.
                int count = 1;
                boolean includeCommit = Strings.isNullOrEmpty(startSha);
                for (RevCommit commit : walk) {
                    if (commit.getName().equals(startSha)) {
                        includeCommit = true;
                    }

                    if (!includeCommit) {
                        continue;
                    }

                    if (limit != -1 && count > limit) {
                        break;
                    }

                    commits.add(commit);
                    count++;
                }

                // Without a path an empty history is a valid result and is returned as an empty
                // list.
                if (commits.isEmpty()) { // no path match
                    if (!Strings.isNullOrEmpty(path)) {
                        throw getPathNotFoundException(path, refName);
                    }
                }

                return new CommitsWithPath(commits, path, null);
            }
        }
    }

    /**
     * Maps each commit SHA to the sorted full names of all refs that point at it, so a view can
     * label commits with their branches and tags. Refs are peeled first so an annotated tag is
     * filed under the commit it tags rather than under the tag object.
     */
    public Map<String, List<String>> getHeadCommitMap(Repository repository) throws IOException {
        Map<String, List<String>> headCommitMap = new HashMap<>();
        Map<String, Ref> refs = repository.getRefDatabase().getRefs("");
        for (Ref ref : refs.values()) {
            if (!ref.isPeeled()) {
                ref = repository.peel(ref);
            }
            // if a tag is annotated, then ObjectId is the tag id and
            // PeeledObjectId will point to the tagged commit
            ObjectId commitId = ref.getPeeledObjectId();
            if (commitId == null) {
                commitId = ref.getObjectId();
            }
            List<String> headList = headCommitMap.get(commitId.getName());
            if (headList == null) {
                headList = new ArrayList<>();
                headCommitMap.put(commitId.getName(), headList);
            }
            headList.add(ref.getName());
        }

        // sort each list of references
        for (List<String> heads : headCommitMap.values()) {
            Collections.sort(heads);
        }
        return headCommitMap;
    }

    /**
     * Collects the tip of every local branch, peeled, keeping only those that are commits, as the
     * default starting points for getCommits.
     */
    private List<ObjectId> getStartIds(Repository repository) throws IOException, GitAPIException {
        List<ObjectId> startIds = new ArrayList<>();

        try (RevWalk walk = new RevWalk(repository); Git git = new Git(repository)) {
            List<Ref> refs = git.branchList().call();

            for (Ref ref : refs) {
                if (!ref.isPeeled()) {
                    ref = repository.peel(ref);
                }

                ObjectId startId = ref.getPeeledObjectId();
                if (startId == null) {
                    startId = ref.getObjectId();
                }

                RevObject obj = walk.parseAny(startId);

                // 1 is the commit object type
                if (1 == obj.getType()) {
                    startIds.add(startId);
                }
            }
        }
        return startIds;
    }

    /**
     * Looks for an earlier name of path. It walks back from start, up to limit commits unless
     * limit is -1, and diffs each commit's tree (old) against start's tree (new) with rename
     * detection. The first RENAME or COPY whose new path contains path as a substring returns its
     * old path. Example: if the parent has "src/A.java" and start has the similar "src/B.java",
     * searching "src/B.java" returns "src/A.java". Start itself is walked first and diffs to
     * nothing.
     */
    private String getRenamedPath(Repository repository, Git git, int limit, String path, RevCommit start)
            throws IOException, MissingObjectException, GitAPIException {

        LogCommand logCommand = git.log();
        if (limit != -1) {
            logCommand.setMaxCount(limit);
        }

        Iterable<RevCommit> allCommitsLater = logCommand.add(start).call();

        for (RevCommit commit : allCommitsLater) {
            try (TreeWalk tw = new TreeWalk(repository)) {
                tw.addTree(commit.getTree());
                tw.addTree(start.getTree());
                tw.setRecursive(true);

                RenameDetector rd = new RenameDetector(repository);
                rd.addAll(DiffEntry.scan(tw));
                List<DiffEntry> files = rd.compute();

                for (DiffEntry diffEntry : files) {
                    if ((diffEntry.getChangeType() == DiffEntry.ChangeType.RENAME ||
                            diffEntry.getChangeType() == DiffEntry.ChangeType.COPY) &&
                            diffEntry.getNewPath().contains(path)) {
                        return diffEntry.getOldPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like getCommit but reports an unresolvable name with code InvalidRefspec.
     */
    public RevCommit getCommitFromRefSpec(Repository repository, String refSpec) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException {
        RevCommit commit = null;

        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId objectId = resolveRefspec(repository, refSpec);

            if (objectId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refSpec + " could not be resolved", null, null);
            }
            commit = walk.parseCommit(objectId);
        }
        return commit;
    }

    /**
     * Builds the full Commit for a refspec. It diffs against the first parent, the empty tree for
     * a root commit, or diffBase when given, with rename detection. Each changed file gets
     * optional patch, stats and conflict flag, plus LFS, symlink or submodule details and links.
     * Only the first limit files are listed, while totals cover all files. Branches and tags that
     * contain the commit are attached last.
     */
    public Commit getCommitByRefSpec(String canonicalWebUrl, String baseUrl, Repository repository, String repoKey,
                                     String refspec, int contextLines, int defaultDiffContextLines, boolean includePatches,
                                     boolean includeStats, boolean includeConflicts, List<String> conflictedFiles,
                                     ProjectUtilities projectUtilities, String diffBase, Integer limit) throws RevisionSyntaxException,
            IOException, AppException, URISyntaxException, GitAPIException {

        // A null limit becomes -1; -1 and 0 both fail the fileLimit > 0 test below, so every file
        // is listed.
        int fileLimit = (limit == null) ? -1 : limit.intValue();

        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId refId = null;
            try {
                refId = resolveRefspec(repository, refspec);
            } catch (AmbiguousObjectException e) {
                // An abbreviated SHA matching several objects is reported as 404 InvalidRefspec
                // with JGit's message.
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec", e.getMessage(), null, null);
            }
            if (refId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refspec + " could not be resolved", null, null);
            }
            RevCommit revCommit = walk.parseCommit(refId);

            List<TreeFilter> filters = new ArrayList<>();

            String host = new URI(canonicalWebUrl).getHost();
            Map<String, Submodule> submoduleMap =
                    getSubmoduleMap(host, repoKey, repository, revCommit.getTree(), projectUtilities);

            List<File> files = new ArrayList<>();
            List<DiffEntry> diffs;

            RevCommit parent;
            if (Strings.isNullOrEmpty(diffBase)) {
                // Only the first parent is used, so a merge is shown against its first parent.
                parent = (revCommit.getParentCount() == 0) ? null : walk.parseCommit(revCommit.getParent(0).getId());
            } else {
                ObjectId parentId = repository.resolve(diffBase);
                if (parentId == null) {
                    throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidSha",
                            diffBase + " could not be resolved", null, null);
                }
                parent = walk.parseCommit(parentId);
            }

            // Kept for deleted gitlinks, which no longer appear in the commit's own .gitmodules.
            Map<String, Submodule> parentSubmoduleMap = (parent == null) ? null :
                    getSubmoduleMap(host, repoKey, repository, parent.getTree(), projectUtilities);

            Integer notIncludedCount = null;
            long additions = 0;
            long deletions = 0;
            // Output goes to a null stream because this formatter only scans for entries; patches
            // are written by a separate formatter per file.
            try (DiffFormatter diffFormatter = new DiffFormatter(NullOutputStream.INSTANCE)) {
                diffFormatter.setRepository(repository);
                diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
                diffFormatter.setDetectRenames(true);
                if (!filters.isEmpty()) {
                    if (filters.size() == 1) {
                        diffFormatter.setPathFilter(filters.get(0));
                    } else {
                        diffFormatter.setPathFilter(AndTreeFilter.create(filters));
                    }
                }
                AbstractTreeIterator oldTreeIter, newTreeIter;
                try (ObjectReader reader = repository.newObjectReader()) {
                    if (parent == null) {
                        // For a root commit the old side is empty, so every file shows up as
                        // added.
                        oldTreeIter = new EmptyTreeIterator();
                        newTreeIter = new CanonicalTreeParser(null, reader, revCommit.getTree());
                    } else {
                        oldTreeIter = new CanonicalTreeParser(null, reader, parent.getTree());
                        newTreeIter = new CanonicalTreeParser(null, reader, revCommit.getTree());
                    }
                    diffs = diffFormatter.scan(oldTreeIter, newTreeIter);
                }

                // Totals run over every diff, including those later left out by fileLimit.
                if (includeStats) {
                    for (DiffEntry diff : diffs) {
                        Stats stats = getStats(repository, diff);
                        additions += stats.getAdditions();
                        deletions += stats.getDeletions();
                    }
                }

                // Example: fileLimit 10 with 25 diffs lists the first 10 and sets notIncludedCount
                // to 15.
                for (DiffEntry diff : (fileLimit > 0 && fileLimit < diffs.size())
                        ? FluentIterable.from(diffs).limit(fileLimit).toList()
                        : diffs) {
                    File file;
                    if (includeConflicts) {
                        file = new FileWithConflicts();
                    } else {
                        file = new File();
                    }
                    if (includePatches) {
                        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                             DiffFormatter df = new DiffFormatter(bos)) {
                            df.setRepository(repository);
                            df.setDiffComparator(RawTextComparator.DEFAULT);
                            df.setDetectRenames(true);
                            // A caller's contextLines wins over the configured default; with both
                            // -1 the formatter keeps its own default.
                            if (contextLines != -1) {
                                df.setContext(contextLines);
                            } else if (defaultDiffContextLines != -1) {
                                df.setContext(defaultDiffContextLines);
                            }

                            df.format(diff);
                            byte[] patchBytes = bos.toByteArray();

                            // If the detected charset is not UTF-8 the patch is decoded with it
                            // and re-encoded as UTF-8; with no detection the bytes are read as
                            // UTF-8 unchanged.
                            String encoding = getEncoding(patchBytes, (String[]) null);
                            if (encoding != null && !encoding.equals("UTF-8")) {
                                patchBytes = new String(patchBytes, Charset.forName(encoding))
                                        .getBytes(Charset.forName("UTF-8"));
                            }
                            file.setPatch(new String(patchBytes, "UTF-8"));
                        }
                    }
                    if (includeStats) {
                        file.setStats(getStats(repository, diff));
                    }

                    FileMode fileMode;
                    AbstractTreeIterator treeIterator;
                    // A deleted file is described by its old path, id and mode and by the old
                    // tree; every other change uses the new side.
                    if (diff.getChangeType().equals(DiffEntry.ChangeType.DELETE)) {
                        file.setFilename(diff.getOldPath());
                        file.setSha(diff.getOldId().name());
                        fileMode = diff.getOldMode();
                        treeIterator = oldTreeIter;
                    } else {
                        file.setFilename(diff.getNewPath());
                        file.setSha(diff.getNewId().name());
                        fileMode = diff.getNewMode();
                        /* scan() has already advanced the new tree iterator,
                         * so reset it to the start; otherwise getLfs() would
                         * search an exhausted iterator and find nothing.
                         */
                        newTreeIter.reset();
                        treeIterator = newTreeIter;
                    }
                    // The cast matches the FileWithConflicts instance chosen above under the same
                    // flag; a null conflictedFiles marks nothing as conflicted.
                    if (includeConflicts) {
                        ((FileWithConflicts) file).setConflicted((conflictedFiles != null) &&
                                conflictedFiles.contains(file.getFilename()));
                    }

                    file.setStatusByChangeType(diff.getChangeType());
                    // LFS pointer detection comes first, then symlinks, then submodules, so an
                    // LFS-tracked file is never classed as either of the others.
                    Lfs lfs = getLfs(repository, revCommit.getTree(), treeIterator, file.getFilename());
                    if (lfs != null) {
                        file.setLfs(lfs);
                    } else if (FileMode.SYMLINK.equals(fileMode)) {
                        file.setSymlinkTarget(getSymlinkTarget(repository, revCommit, file.getFilename()));
                        String symlinkTargetPath = getSymlinkTargetPath(file.getFilename(), file.getSymlinkTarget());
                        if (symlinkTargetPath != null) {
                            // A target type that cannot be worked out is ignored, and the target
                            // path is set only when a type was found.
                            try {
                                file.setSymlinkTargetType(getPathType(repository, revCommit, symlinkTargetPath));
                                if (file.getSymlinkTargetType() != null) {
                                    file.setSymlinkTargetPath(symlinkTargetPath);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        Submodule submodule = submoduleMap.get(file.getFilename());
                        if (submodule == null && parentSubmoduleMap != null
                                && diff.getChangeType().equals(DiffEntry.ChangeType.DELETE)) {
                            submodule = parentSubmoduleMap.get(file.getFilename());
                        }
                        if (submodule != null) {
                            file.setIsSubmodule(true);
                            file.setSubmodule(submodule);
                        }
                    }
                    files.add(file);
                }
                // Stays null when every diff was listed.
                if (files.size() != diffs.size()) {
                    notIncludedCount = diffs.size() - files.size();
                }
            }
            // Porcelain links point at the commits-by-refspec route.
            Commit commit = getCommit(baseUrl, repoKey, revCommit, true);
            commit.setNotIncludedCount(notIncludedCount);
            // Adding raw, download, contents and diff links
            for (File file : files) {
                // Submodule entries get only the diff link, since they have no raw content in this
                // repository.
                if (file.getSubmodule() == null) {
                    file.get_links().setRaw(new Link(baseUrl + "repos/" + repoKey + "/raw/" + file.getFilename() + "?refspec=" + commit.getSha()));
                    file.get_links().setDownload(getDownloadLink(baseUrl, repoKey, file.getFilename(), commit.getSha()));
                    file.get_links().setContents(new Link(baseUrl + "repos/" + repoKey + "/contents/" + file.getFilename() + "?refspec=" + commit.getSha()));
                }
                file.get_links().setDiff(new Link(baseUrl + "repos/" + repoKey + "/contents/diff/" + file.getFilename() + "?refspec=" + commit.getSha()));
            }
            if (includeStats) {
                Stats stats = new Stats();
                stats.setAdditions(additions);
                stats.setDeletions(deletions);
                commit.setStats(stats);
            }
            commit.setFiles(files);
            // get commit branches
            List<String> branches = getBranchesContainingCommit(repository, baseUrl, repoKey, commit.getSha());
            commit.setBranches(branches);
            // get commit tags
            List<String> tags = getTagsContainingCommit(repository, baseUrl, repoKey, commit.getSha());
            commit.setTags(tags);
            return commit;
        }

    }

    /**
     * Returns the LFS pointer data for filePath at refspec, or null when the path does not exist
     * there or is not an LFS pointer; an unresolvable refspec throws 404 InvalidRefspec.
     */
    public Lfs getLfs(Repository repository, String refspec, String filePath) throws Exception {
        Lfs lfs = null;
        try (RevWalk revWalk = new RevWalk(repository)) {
            ObjectId refId = resolveRefspec(repository, refspec);
            if (refId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refspec + " could not be resolved", null, null);
            }
            RevCommit revCommit = revWalk.parseCommit(refId);

            try (TreeWalk treeWalk = TreeWalk.forPath(repository, filePath, revCommit.getTree())) {
                if (treeWalk != null) {
                    lfs = getLfs(repository, revCommit.getTree(), treeWalk);
                }
            }
        }
        return lfs;
    }

    /**
     * Opens a fresh walk over the given iterator and hands the leaf entry at exactly path to the
     * TreeWalk overload; an iterator already at its end finds nothing, which is why the caller
     * resets it.
     */
    private Lfs getLfs(Repository repository, RevTree revTree, AbstractTreeIterator tree, String path)
            throws IOException, AppException {
        // The repository and tree parameters cannot be null because nothing should call this function with a null
        // tree (RevTree) or null repository

        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(tree);
            tw.setRecursive(true);
            tw.setFilter(PathFilter.create(path));
            while (tw.next()) {
                if (tw.getPathString().equals(path) && !tw.isSubtree()) {
                    return getLfs(repository, revTree, tw);
                }
            }
        }
        return null;
    }

    /**
     * Counts added and removed lines from the zero-context patch that getDiffFormatter writes.
     * Lines are counted only after the first "+++ " header, "+" as an addition and "-" as a
     * deletion. Example: "@@ -3 +3 @@", "-old", "+new" gives one of each, and the "@@" line counts
     * as neither. A binary change has no "+++ " line, so it counts zero.
     */
    public Stats getStats(Repository repository, DiffEntry diffEntry) throws IOException {
        Stats stats = new Stats();
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); DiffFormatter df = getDiffFormatter(repository, diffEntry, bos);) {
            try (BufferedReader reader = new BufferedReader(new StringReader(bos.toString()))) {
                df.setRepository(repository);
                df.setDiffComparator(RawTextComparator.DEFAULT);
                df.setDetectRenames(true);
                df.setContext(0);
                df.format(diffEntry);
                String line;
                long additions = 0;
                long deletions = 0;
                boolean counting = false;
                while ((line = reader.readLine()) != null) {
                    if (counting) {
                        if (line.startsWith("+")) {
                            additions++;
                        } else if (line.startsWith("-")) {
                            deletions++;
                        }
                    } else {
                        if (line.startsWith("+++ ")) {
                            counting = true;
                        }
                    }
                }

                stats.setAdditions(additions);
                stats.setDeletions(deletions);
            }
        }
        return stats;
    }

    /**
     * Writes the entry's zero-context patch into bos before returning; the caller owns the
     * formatter and closes it.
     */
    private DiffFormatter getDiffFormatter(Repository repository, DiffEntry diffEntry, ByteArrayOutputStream bos)
            throws IOException {
        DiffFormatter df = new DiffFormatter(bos);
        df.setRepository(repository);
        df.setDiffComparator(RawTextComparator.DEFAULT);
        df.setDetectRenames(true);
        df.setContext(0);
        df.format(diffEntry);
        return df;
    }

    /**
     * Resolves sha with repository.resolve directly rather than resolveRefspec; minimal skips both
     * the commit's extra details and the branch and tag scans.
     */
    public Commit getCommitBySha(String baseUrl, Repository repository, String repoKey, String sha, boolean minimal)
            throws RevisionSyntaxException, IncorrectObjectTypeException, IOException, AppException, GitAPIException {
        try (RevWalk walk = new RevWalk(repository)) {

            ObjectId refId = null;
            try {
                refId = repository.resolve(sha);
            } catch (AmbiguousObjectException e) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidSha", e.getMessage(), null, null);
            }
            if (refId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidSha",
                        sha + " could not be resolved", null, null);
            }
            RevCommit revCommit = walk.parseCommit(refId);
            Commit commit = getCommit(baseUrl, repoKey, revCommit, false, minimal);
            // get commit branches
            if (!minimal) {
                List<String> branches = getBranchesContainingCommit(repository, baseUrl, repoKey, commit.getSha());
                commit.setBranches(branches);
                // get commit tags
                List<String> tags = getTagsContainingCommit(repository, baseUrl, repoKey, commit.getSha());
                commit.setTags(tags);
            }
            return commit;
        }
    }


    /**
     * Builds the full, non-minimal form.
     */
    public Commit getCommit(String baseUrl, String repo_key, RevCommit revCommit, boolean porcelainFormat) {
        return getCommit(baseUrl, repo_key, revCommit, porcelainFormat, false);
    }

    /**
     * A porcelain commit links to itself through commits-by-refspec; otherwise self uses the
     * commits route and a separate porcelain link is added.
     */
    public Commit getCommit(String baseUrl, String repo_key, RevCommit revCommit, boolean porcelainFormat, boolean minimal) {
        Commit commit = new Commit(revCommit, baseUrl, repo_key, porcelainFormat, this, minimal);

        if (porcelainFormat) {
            commit.get_links().setSelf(new Link(baseUrl + "repos/" + repo_key + "/commits-by-refspec/" + commit.getSha() + "/"));
        } else {
            commit.get_links().setSelf(new Link(baseUrl + "repos/" + repo_key + "/commits/" + commit.getSha() + "/"));
            commit.get_links().setPorcelain(new Link(baseUrl + "repos/" + repo_key + "/commits-by-refspec/" + commit.getSha() + "/"));
        }
        if (commit.getTree() != null) {
            commit.getTree().get_links().setSelf(new Link(baseUrl + "repos/" + repo_key + "/trees/" + commit.getTree().getSha() + "/"));
        }
        return commit;
    }


    /**
     * Checks each tag for whether the commit is reachable from what it tags, so the cost grows
     * with the number of tags. A tag whose target cannot be parsed as a commit is skipped by the
     * empty catch. Returns full names in Tag's natural order.
     */
    public List<String> getTagsContainingCommit(Repository repository, String baseUrl, String repoKey, String commitSha) throws RevisionSyntaxException, MissingObjectException, IncorrectObjectTypeException, AmbiguousObjectException, IOException, GitAPIException {
        List<Tag> tagList = new ArrayList<Tag>();
        try (RevWalk walk = new RevWalk(repository);
             Git git = new Git(repository)) {

            RevCommit commit = walk.parseCommit(repository.resolve(commitSha));
            List<Ref> refs = git.tagList().call();
            for (Ref ref : refs) {
                try {
                    // parseCommit peels an annotated tag to the commit it tags.
                    RevCommit revCommit = walk.parseCommit(ref.getObjectId());
                    if (walk.isMergedInto(commit, revCommit)) {
                        tagList.add(new Tag(repository, ref, baseUrl, repoKey, false, this));
                    }
                } catch (Exception e) {

                }
            }
            Collections.sort(tagList);
            List<String> refList = new ArrayList<String>();
            for (Tag tag : tagList) {
                refList.add(tag.getFullName());
            }

            return refList;
        }
    }

    /**
     * Same reachability test as getTagsContainingCommit but over local branches, with no catch, so
     * a failure on any branch ends the whole call.
     */
    public List<String> getBranchesContainingCommit(Repository repository, String baseUrl, String repoKey, String commitSha) throws RevisionSyntaxException, MissingObjectException, IncorrectObjectTypeException, AmbiguousObjectException, IOException, GitAPIException {

        List<Branch> branchList = new ArrayList<Branch>();
        try (RevWalk walk = new RevWalk(repository);
             Git git = new Git(repository)) {

            RevCommit commit = walk.parseCommit(repository.resolve(commitSha));
            List<Ref> refs = git.branchList().call();
            for (Ref ref : refs) {
                RevCommit revCommit = walk.parseCommit(ref.getObjectId());
                if (walk.isMergedInto(commit, revCommit)) {
                    branchList.add(new Branch(repository, ref, baseUrl, repoKey, false, this));
                }
            }
            Collections.sort(branchList);
            List<String> refList = new ArrayList<String>();
            for (Branch branch : branchList) {
                refList.add(branch.getFullname());
            }

            return refList;
        }
    }


    /**
     * An empty prefix lists every ref; getRefs adds no prefix in that case, so names stay as
     * stored, and -1 means no limit.
     */
    public List<Reference> getAllRefs(Repository repository) throws IOException {
        List<Reference> list = getRefs(repository, "", true, -1);
        return list;
    }

    /**
     * Lists the entries of the tree named by sha, each with path, type, mode, SHA, size for blobs
     * and a self link. With recursive set, subtree contents are listed too. Any IOException during
     * the walk becomes 404 TreeNotFound, and an unresolvable sha gives 404 InvalidSha.
     */
    public Tree getTreeBySha(String baseUrl, Repository repository, String repoKey, String sha, boolean recursive)
            throws RevisionSyntaxException, AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException {
        Tree tree = null;
        ObjectId objectId = repository.resolve(sha);

        if (objectId == null) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidSha",
                    sha + " could not be resolved", null, null);
        }

        try (TreeWalk tw = new TreeWalk(repository);) {
            tw.addTree(objectId);

            tree = new Tree();
            List<TreeNode> treeNodes = new ArrayList<>();

            tw.setRecursive(false);

            while (tw.next()) {
                TreeNode treeNode = new TreeNode();
                treeNode.setPath(tw.getPathString());

                if (tw.isSubtree()) {
                    treeNode.setType("tree");
                } else {
                    treeNode.setType("blob");
                    // Gitlink entries get no size because the commit they name is not stored in
                    // this repository.
                    if (tw.getFileMode(0) != FileMode.GITLINK) {
                        long size = tw.getObjectReader().getObjectSize(tw.getObjectId(0), Constants.OBJ_BLOB);
                        treeNode.setSize(Long.toString(size));
                    }
                }
                treeNode.setMode(tw.getFileMode(0).toString());
                ObjectId nodeId = tw.getObjectId(0);
                if (nodeId != null) {
                    treeNode.setSha(nodeId.getName());
                    if (tw.isSubtree()) {
                        treeNode.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey + "/trees/" + treeNode.getSha() + "/"));
                    } else {
                        treeNode.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey + "/blobs/" + treeNode.getSha() + "/"));
                    }
                }
                treeNodes.add(treeNode);

                // The subtree node is recorded before entering it, so recursive output lists each
                // directory followed by its contents with full paths.
                if (recursive && tw.isSubtree()) {
                    tw.enterSubtree();
                }
            }

            tree.setTree(treeNodes);
        } catch (IOException e) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "TreeNotFound", e.getMessage(), null, null);
        }

        tree.setSha(sha);
        tree.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey + "/trees/" + sha + "/"));

        return tree;
    }

    /**
     * Reads the whole blob named by sha into memory; failing to open it becomes 404 BlobNotFound.
     */
    public byte[] getBlobBySha(Repository repository, String sha) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException {
        byte[] content = null;

        try (RevWalk rw = new RevWalk(repository)) {
            ObjectId objectId = repository.resolve(sha);
            if (objectId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidSha",
                        sha + " could not be resolved", null, null);
            }
            RevBlob blob = rw.lookupBlob(objectId);
            rw.parseBody(blob);
            ObjectLoader ldr;
            try {
                ldr = repository.open(blob.getId(), 3);
            } catch (Exception e) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "BlobNotFound", e.getMessage(), null, null);
            }
            content = getBytes(ldr);
        }
        return content;
    }

    /**
     * Lists refs under the prefix, each parsed with parseAny. Names are relative to the prefix
     * unless fullName is set and the prefix is non-empty. The list is sorted by Reference's
     * natural order and then reversed. maxCount 0 returns empty, a negative value keeps all, and
     * otherwise the first maxCount after reversal are kept, so 2 of 5 refs keeps the two that sort
     * highest.
     */
    private List<Reference> getRefs(Repository repository, String refs, boolean fullName, int maxCount)
            throws IOException {

        List<Reference> list = new ArrayList<Reference>();
        if (maxCount == 0) {
            return list;
        }
        Map<String, Ref> map = repository.getRefDatabase().getRefs(refs);

        try (RevWalk rw = new RevWalk(repository)) {
            for (Map.Entry<String, Ref> entry : map.entrySet()) {
                Ref ref = entry.getValue();
                RevObject object = rw.parseAny(ref.getObjectId());
                String name = entry.getKey();
                if (fullName && !Strings.isNullOrEmpty(refs)) {
                    name = refs + name;
                }
                list.add(new Reference(name, ref, object));
            }
        }

        Collections.sort(list);
        Collections.reverse(list);

        // if it's a negative number or larger than the size, we simply return all of them.
        if (maxCount > 0 && list.size() > maxCount) {
            list = new ArrayList<Reference>(list.subList(0, maxCount));
        }

        return list;
    }

    /**
     * Returns "dir", "file", "symlink" or null for path in the commit. A leaf at exactly path is
     * typed by its mode and stays null for other modes. The recursive walk never reports a
     * directory itself, so a directory is recognised by a descendant: for "docs" with "docs/a.md"
     * the result is "dir".
     */
    private String getPathType(Repository repository, RevCommit commit, String path) throws Exception {
        String pathType = null;
        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(commit.getTree());
            tw.setRecursive(true);

            List<TreeFilter> filters = new ArrayList<>();
            filters.add(PathFilter.create(path));
            setTreeFilters(tw, filters);

            boolean folderFound = false;

            while (tw.next()) {
                if (tw.getPathString().equals(path)) {
                    if (tw.isSubtree()) {
                        pathType = "dir";
                    } else {
                        if (tw.getFileMode().equals(FileMode.TYPE_FILE)) {
                            pathType = "file";
                        } else if (tw.getFileMode().equals(FileMode.TYPE_SYMLINK)) {
                            pathType = "symlink";
                        }
                    }
                    break;
                } else if (tw.getPathString().startsWith(path + "/")) {
                    folderFound = true;
                }
            }

            if (pathType == null && folderFound) {
                pathType = "dir";
            }
        }
        return pathType;
    }

    /**
     * Resolves a relative target against the symlink's own directory and returns a path relative
     * to the repository root; absolute targets give null. Example: link "a/b/link" with target
     * "../c/f" resolves "/a/b" plus "../c/f" to "/a/c/f", and dropping the leading slash gives
     * "a/c/f".
     */
    private String getSymlinkTargetPath(String symlinkPath, String symlinkTarget) throws IOException {
        String symlinkTargetPath = null;
        if (symlinkTarget != null && !symlinkTarget.startsWith("/")) {
            java.io.File symlinkFile = new java.io.File("/" + symlinkPath);
            java.io.File targetFile = new java.io.File(symlinkFile.getParent(), symlinkTarget);
            symlinkTargetPath = targetFile.getCanonicalPath().substring(1);
        }
        return symlinkTargetPath;
    }

    private Link getDownloadLink(String baseUrl, String repoKey, String filePath, String refspec) {
        return new Link(baseUrl + "repos/" + repoKey + "/download/" + filePath + "?refspec=" + refspec);
    }

    /**
     * Builds the Path model for the walk's current entry. The name is made relative to basePath
     * when the entry lies below it, otherwise it is the last path segment. The type is dir, file,
     * symlink or submodule, and size is filled only for plain non-LFS files, defaulting to 0. With
     * getContents, non-directories also get MIME type, detected encoding and text or a content
     * error.
     */
    private Path getPath(Repository repository, String repoKey, String baseUrl, String refspec, TreeWalk tw,
                         String basePath, RevCommit commit, Map<String, Submodule> submoduleMap,
                         boolean getContents) throws Exception {
        Path path = new Path();
        long size = 0;
        String name;

        if (!Strings.isNullOrEmpty(basePath) && !tw.getPathString().equals(basePath)) {
            // Example: basePath "a" and entry "a/b" give the name "b".
            name = tw.getPathString().substring(basePath.length() + 1);
        } else if (tw.getPathString() != null && tw.getPathString().length() >= 2) {
            String[] segments = tw.getPathString().split("/");
            name = segments[segments.length - 1];
        } else {
            name = tw.getPathString();
        }

        if (tw.isSubtree()) {
            path.setType("dir");
        } else {
            Lfs lfs = getLfs(repository, commit.getTree(), tw);
            if (lfs != null) {
                path.setType("file");
                path.setLfs(lfs);
            } else if (tw.getFileMode().equals(FileMode.TYPE_SYMLINK)) {
                path.setType("symlink");
                path.setSymlinkTarget(getSymlinkTarget(repository, commit, tw.getPathString()));
                String symlinkTargetPath = getSymlinkTargetPath(tw.getPathString(), path.getSymlinkTarget());
                if (symlinkTargetPath != null) {
                    try {
                        path.setSymlinkTargetType(getPathType(repository, commit, symlinkTargetPath));
                        if (path.getSymlinkTargetType() != null) {
                            path.setSymlinkTargetPath(symlinkTargetPath);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // The .gitmodules map is keyed by full path, so the lookup uses the walk's full
                // path rather than the name.
                Submodule submodule = submoduleMap.get(tw.getPathString());
                if (submodule == null) {
                    // A gitlink not listed in .gitmodules becomes a submodule marked broken that
                    // carries no URL or project.
                    if (tw.getFileMode().equals(FileMode.TYPE_GITLINK)) {
                        path.setType("submodule");

                        submodule = new Submodule();
                        submodule.setBroken(true);
                        path.setSubmodule(submodule);
                    } else {
                        path.setType("file");
                        try {
                            // A failed size lookup leaves size at 0.
                            size = tw.getObjectReader().getObjectSize(tw.getObjectId(0), Constants.OBJ_BLOB);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    path.setType("submodule");
                    path.setSubmodule(submodule);
                }
            }
        }
        path.setName(name);
        path.setPath(tw.getPathString());
        path.setSize(size);

        ObjectId objectId = tw.getObjectId(0);
        if (objectId != null) {
            path.setSha(objectId.getName());
        }

        // A submodule links to its project's contents at the gitlink's commit when the project is
        // known, otherwise to its raw URL, and gets no self link when it has neither.
        if (path.getType().equals("submodule")) {
            if (path.getSubmodule().getProject() != null || path.getSubmodule().getUrl() != null) {
                if (path.getSubmodule().getProject() == null) {
                    path.get_links().setSelf(new Link(path.getSubmodule().getUrl()));
                } else {
                    path.get_links().setSelf(new Link(baseUrl + "repos/" + path.getSubmodule().getProject()
                            + "/contents/?refspec=" + path.getSha()));
                }
            }
        } else {
            if (tw.isSubtree()) {
                path.get_links().setGit(new Link(baseUrl + "repos/" + repoKey + "/trees/" + path.getSha() + "/"));
            } else {
                path.get_links().setGit(new Link(baseUrl + "repos/" + repoKey + "/blobs/" + path.getSha() + "/"));
                path.get_links().setDownload(getDownloadLink(baseUrl, repoKey, path.getPath(), refspec));
            }

            path.get_links()
                    .setSelf(new Link(baseUrl + "repos/" + repoKey + "/contents/" + tw.getPathString() + "?refspec=" + refspec));
        }

        // For a gitlink getByteContent skips the entry and returns null, so only the MIME type,
        // which is then unknown, gets set.
        if (getContents && !tw.isSubtree()) {
            byte[] content = getByteContent(repository, commit.getTree(), path.getPath());

            MimeType mimeType = getMimeType(path.getPath(), content);
            if (mimeType != null) {
                path.setMimeType(mimeType.toString());
            }

            if (content != null) {
                path.setEncoding(getEncoding(content, (String[]) null));

                // Content detected as UTF-8 is decoded through decodeString, which also drops a
                // leading byte order mark.
                if ("UTF-8".equals(path.getEncoding())) {
                    path.setContent(decodeString(content, (String[]) null));
                } else {
                    // Here we try to detect binary content using the RawText lib
                    RawText rawText = new RawText(content);
                    for (int i = 0; i < rawText.size(); i++) {
                        if (RawText.isBinary(rawText.getString(i).getBytes())) {
                            path.setUnencodableMimeType(true);
                            path.setContentError("Mime type is not encodable");
                            break;
                        }
                    }

                    if (path.getContentError() == null) {
                        String utf8Encoded = null;
                        try {
                            // Decodes with the detected charset; the round trip through UTF-8
                            // bytes keeps the same text. A charset name the JVM does not support
                            // throws, leaving utf8Encoded null.
                            String nonUtf8Encoded = new String(content, Charset.forName (path.getEncoding()));
                            utf8Encoded = new String(nonUtf8Encoded.getBytes(Charset.forName ("UTF-8")), Charset.forName ("UTF-8"));
                        } catch (Exception e) {
                        }

                        if (utf8Encoded == null) {
                            path.setContentError("File is not UTF-8 compatible");
                        } else {
                            path.setContent(utf8Encoded);
                        }
                    }
                }
            }
        }
        return path;
    }

    /**
     * Reads LFS pointer data for the walk's current entry. It applies only when the entry's
     * "filter" attribute is "lfs" in any case, and otherwise returns null. The pointer is read
     * from revTree by the entry's path, and its "version ", "oid sha256:" and "size " lines are
     * parsed. If no oid line is found null is returned, so an LFS-tracked file that is not a
     * pointer is handled as an ordinary file.
     */
    public Lfs getLfs(Repository repository, RevTree revTree, TreeWalk tw) throws AppException, IOException {
        Lfs lfs = null;
        Attributes attributes = tw.getAttributes();
        Attribute attribute = attributes.get("filter");
        if (attribute != null && "lfs".equalsIgnoreCase(attribute.getValue())) {
            lfs = new Lfs();
            byte[] content = getByteContent(repository, revTree, tw.getPathString());

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(content);
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line = null;
                String version = "version ";
                String oldSha = "oid sha256:";
                String size = "size ";
                while ((line = bufferedReader.readLine()) != null) {
                    // Each key must be followed by at least one character, so a bare "size " line
                    // is ignored.
                    if (line.startsWith(version) && line.length() > version.length()) {
                        lfs.setVersion(line.substring(version.length()));
                    } else if (line.startsWith(oldSha) && line.length() > oldSha.length()) {
                        lfs.setSha(line.substring(oldSha.length()));
                    } else if (line.startsWith(size) && line.length() > size.length()) {
                        try {
                            // Example: "size 12345" sets 12345; a non-numeric size is logged and
                            // leaves size unset without failing the pointer.
                            lfs.setSize(Long.valueOf(line.substring(size.length())));
                        } catch (NumberFormatException e) {
                            LOG.warn("Getting LFS file size from line '{}' failed with error", line, e);
                        }
                    }
                }
            }
            return (lfs.getSha() == null) ? null : lfs;
        }
        return lfs;
    }

    /**
     * A symlink's blob holds its target text, decoded here; a missing path gives null.
     */
    private String getSymlinkTarget(Repository repository, RevCommit commit, String path) throws AppException {
        String target = null;
        byte[] content = getByteContent(repository, commit.getTree(), path);
        if (content != null) {
            target = decodeString(content, (String[]) null);
        }
        return target;
    }

    /**
     * Returns a file's lines, optionally with blame, plus the commits they cite. Content and the
     * last commit come from refSpec, and blame starts from oldestRefSpec when that is given. A
     * symlink yields one line holding its target, and a path that is not a file throws 404
     * FileNotFound. Hitting a binary line returns no lines and only the last commit.
     */
    public FileLines getFileLines(Repository repository, String repoKey, String canonicalWebUrl, String baseUrl,
                                  String refSpec, String filePath, int firstLine, int lastLine, String oldestRefSpec,
                                  ProjectUtilities projectUtilities, boolean includeBlame, boolean includeLines) throws Exception {

        FileLines blame = new FileLines();
        if (!includeBlame) {
            // Without blame the result is typed "file_lines".
            blame.set_type("file_lines");
        }
        List<Line> blameLines = new ArrayList<>();
        List<RevCommit> commits = new ArrayList<>();

        ObjectId objectId;
        if (Strings.isNullOrEmpty(oldestRefSpec)) {
            objectId = resolveRefspec(repository, refSpec);
            if (objectId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refSpec + " could not be resolved", null, null);
            }
        } else {
            objectId = resolveRefspec(repository, oldestRefSpec);
            if (objectId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        oldestRefSpec + " could not be resolved", null, null);
            }
        }

        RevCommit lastCommit = getLastCommit(repository, filePath, refSpec);
        if (lastCommit == null) {
            throw getPathNotFoundException(filePath, refSpec);
        }

        // selfOnly with contents returns a file together with its text, or just the entry itself
        // when the path is a directory, so the type can be checked below.
        List<Path> paths = getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl, refSpec, repository, filePath, lastCommit, null, false, true, null, projectUtilities);

        boolean binary = false;
        MimeType mimeType = null;
        if (paths != null && !paths.isEmpty() && "symlink".equals(paths.get(0).getType())) {
            commits.add(lastCommit);
            String text = includeLines ? paths.get(0).getContent() : null;
            Line line = new Line(lastCommit, 1, text);
            blameLines.add(line);
        } else {
            BlameResult blameResult = null;
            if (includeBlame) {
                //Run the blame only for response that wants blame
                BlameCommand blameCommand = new BlameCommand(repository);
                blameCommand.setFilePath(filePath);
                blameCommand.setFollowFileRenames(true);
                blameCommand.setStartCommit(objectId);
                // Blame follows renames, so lines can be attributed to commits made under an
                // earlier name.
                blameResult = blameCommand.call();
                if (blameResult == null) {
                    throw getPathNotFoundException(filePath, refSpec);
                }
            }

            RawText rawText = null;
            if (paths != null && !paths.isEmpty()) {
                Path path = paths.get(0);
                blame.setEncoding(path.getEncoding());
                if (!"file".equals(path.getType())) {
                    String errorMessage;
                    if ("dir".equals(path.getType())) {
                        errorMessage = path.getPath() + " is a directory";
                    } else {
                        errorMessage = path.getPath() + " is a " + path.getType();
                    }
                    throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "FileNotFound", errorMessage, null, null);
                }
                if (Boolean.TRUE.equals(path.getUnencodableMimeType())) {
                    blame.setUnencodableMimeType(path.getMimeType());
                    binary = true;
                } else {
                    // RawText splits the decoded content into lines by newline.
                    rawText = new RawText(paths.get(0).getContent().getBytes());
                }
            } else {
                //This should mean that blame contains the result set.
                if (includeBlame) {
                    rawText = blameResult.getResultContents();
                } else {
                    //This shouldn't ever happen because this function
                    //throws an exception if path is not found
                    throw getPathNotFoundException(filePath, refSpec);
                }
            }

            if (rawText != null) {
                int length = rawText.size();
                for (int i = 0; i < length; i++) {
                    int lineNum = i + 1;
                    // lineNum is 1-based while i stays 0-based for RawText and getSourceCommit.
                    // Example: firstLine 10 and lastLine 12 keep i from 9 to 11, and -1 leaves
                    // that end open.
                    if ((firstLine == -1 || lineNum >= firstLine) && (lastLine == -1 || lineNum <= lastLine)) {
                        RevCommit commit = !includeBlame ? null : blameResult.getSourceCommit(i);
                        // One binary line in range switches to binary output, and lines already
                        // gathered are then not returned.
                        if (RawText.isBinary(rawText.getString(i).getBytes())) {
                            mimeType = getMimeType(filePath, rawText.getString(i).getBytes());
                            binary = true;
                            break;
                        } else {
                            String text = includeLines ? rawText.getString(i) : null;
                            Line line = new Line(commit, lineNum, text);
                            blameLines.add(line);
                            if (includeBlame && !commits.contains(commit)) {
                                commits.add(commit);
                            }
                        }
                    }
                }
            }
        }

        blame.setCommit(lastCommit.getId().getName());
        // always include the last commit, but only once
        if (!commits.contains(lastCommit)) {
            commits.add(lastCommit);
        }
        if (binary) {
            if (mimeType != null) {
                blame.setUnencodableMimeType(mimeType.toString());
            }
            Commit commit = getCommit(baseUrl, repoKey, lastCommit, false);
            commit.getTree().get_links()
                    .setSelf(new Link(baseUrl + "repos/" + repoKey + "/trees/" + commit.getTree().getSha() + "/"));
            blame.addCommit(commit);
        } else {
            blame.setLines(blameLines);
            for (RevCommit revCommit : commits) {
                Commit commit = getCommit(baseUrl, repoKey, revCommit, false);
                commit.getTree().get_links()
                        .setSelf(new Link(baseUrl + "repos/" + repoKey + "/trees/" + commit.getTree().getSha() + "/"));
                blame.addCommit(commit);
            }
        }

        return blame;
    }

    /**
     * Writes an archive of the tree at refspec to a temporary file that is deleted when the JVM
     * exits unless the caller removes it sooner. format.name() is both the file suffix and the
     * ArchiveCommand format key, so it must match a format registered with ArchiveCommand.
     */
    public java.io.File getTreeArchive(Repository repository, String refspec, ArchiveFormat format) throws Exception {
        ObjectId refId = resolveRefspec(repository, refspec);
        if (refId == null) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                    refspec + " could not be resolved", null, null);
        }
        java.io.File treeArchive = java.io.File.createTempFile("treeArchive", "." + format.name());
        treeArchive.deleteOnExit();

        try (OutputStream out = new FileOutputStream(treeArchive)) {
            new ArchiveCommand(repository)
                    .setFormat(format.name())
                    .setTree(refId)
                    .setOutputStream(out)
                    .call();
        }
        return treeArchive;
    }

    /**
     * Returns the bytes at filePath in the refspec's commit tree, or null when nothing exists at
     * that path.
     */
    public byte[] getRawFileData(Repository repository, String refspec, String filePath) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException {
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId refId = resolveRefspec(repository, refspec);
            if (refId == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refspec + " could not be resolved", null, null);
            }
            RevCommit revCommit = walk.parseCommit(refId);

            RevTree tree = revCommit.getTree();
            byte[] content = getByteContent(repository, tree, filePath);
            return content;
        }
    }

    /**
     * Resolves a user-supplied name to an object id. A name outside "refs/" is tried as a local
     * branch first, so a branch wins over a tag or abbreviated SHA spelled the same. Then the name
     * goes through JGit's general resolution, which also handles SHAs and expressions. For a
     * non-branch the matching ref's peeled id is used when it has one, so an annotated tag such as
     * "v1" yields its commit, not the tag object. Returns null if nothing matches.
     */
    public ObjectId resolveRefspec(Repository repository, String refspec)
            throws RevisionSyntaxException, AmbiguousObjectException, IncorrectObjectTypeException, IOException {
        boolean branch = false;
        ObjectId objectId = null;
        // try getting objectId
        if (!refspec.startsWith("refs/")) {
            objectId = repository.resolve("refs/heads/" + refspec);
            if (objectId != null) {
                branch = true;
            }
        }
        if (objectId == null) {
            objectId = repository.resolve(refspec);
        }

        // in case of tag returning annotated id
        if (objectId != null && !branch && !refspec.startsWith("refs/heads/")) {
            Ref ref = repository.findRef(refspec);
            if (ref != null && (ref.getPeeledObjectId() != null)) {
                objectId = ref.getPeeledObjectId();
            }
        }
        return objectId;
    }

    /**
     * Reads the object at exactly path in tree. Subtrees on the way are entered; the entry at path
     * is read whatever its type, except gitlinks, which are skipped. A path with no entry returns
     * null. Any failure while reading becomes 404 PathNotFound naming the path and the tree id.
     */
    public byte[] getByteContent(Repository repository, RevTree tree, String path) throws AppException {
        byte[] content = null;
        try {
            try (RevWalk rw = new RevWalk(repository);
                    TreeWalk tw = new TreeWalk(repository)) {
                // The filter must be set before reset so the walk only reports entries along path.
                tw.setFilter(PathFilterGroup.createFromStrings(Collections.singleton(path)));
                tw.reset(tree);
                while (tw.next()) {
                    if (tw.isSubtree() && !path.equals(tw.getPathString())) {
                        tw.enterSubtree();
                        continue;
                    }
                    ObjectId entid = tw.getObjectId(0);
                    FileMode entmode = tw.getFileMode(0);

                    if (entmode == FileMode.GITLINK) {
                        // This is probably a submodule
                        continue;
                    } else {
                        RevObject ro = rw.lookupAny(entid, entmode.getObjectType());
                        rw.parseBody(ro);

                        ObjectLoader ldr = repository.open(ro.getId(), 3);
                        content = getBytes(ldr);
                    }
                }
            }
        } catch (Exception e) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "PathNotFound",
                    "Could not find " + path + " in " + tree.getName(), e.getMessage(), null);
        }
        return content;
    }

    /**
     * Example: 10:00 at +02:00 becomes "…T08:00:00Z". A null ident or missing date gives null.
     */
    public String getUtcDateString(PersonIdent personIdent) {
        String dateString = null;
        if (personIdent != null) {
            Date date = personIdent.getWhen();
            if (date != null) {
                DateTime origDate = new DateTime(personIdent.getWhen().getTime(),
                        DateTimeZone.forTimeZone(personIdent.getTimeZone()));
                DateTime dtTz = origDate.toDateTime(utc);
                dateString = dtTz.toString(fmt) + "Z";
            }
        }

        return dateString;
    }

    /**
     * Form-style URL encoding, so a space becomes "+"; UTF-8 is a charset every JVM provides, so
     * the fallback is not expected to run.
     */
    public String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The universal detector's guess is used when it has one. Otherwise the first of the preferred
     * charsets, then UTF-8, ISO-8859-1 and the platform default, that strictly decodes the bytes
     * is returned; the LinkedHashSet keeps that order and drops repeats. Example: bytes invalid as
     * UTF-8 with no detector guess return "ISO-8859-1", which maps every byte.
     */
    public String getEncoding(byte[] content, String... charsets) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(content, 0, content.length);
        detector.dataEnd();
        String charsetName = detector.getDetectedCharset();
        detector.reset();

        if (charsetName == null) {
            String charset = null;

            Set<String> sets = new LinkedHashSet<>();
            if (!isEmpty(charsets)) {
                sets.addAll(Arrays.asList(charsets));
            }
            sets.addAll(Arrays.asList("UTF-8", "ISO-8859-1", Charset.defaultCharset().name()));
            for (String c : sets) {
                boolean matches;
                try {
                    Charset cs = Charset.forName(c);
                    CharsetDecoder decoder = cs.newDecoder();
                    @SuppressWarnings("unused")
                    CharBuffer buffer = decoder.decode(ByteBuffer.wrap(content));
                    matches = true;
                } catch (Exception e) {
                    matches = false;
                }
                if (matches) {
                    return c;
                }
            }

            return charset;
        } else {
            return charsetName;
        }
    }

    /**
     * Tries the preferred charsets, then UTF-8, ISO-8859-1 and the platform default, with strict
     * decoders, and keeps the first that succeeds. If all fail it falls back to lenient UTF-8
     * decoding. A leading byte order mark is removed either way.
     */
    public String decodeString(byte[] content, String... charsets) {
        Set<String> sets = new LinkedHashSet<>();
        if (!isEmpty(charsets)) {
            sets.addAll(Arrays.asList(charsets));
        }
        String value = null;
        sets.addAll(Arrays.asList("UTF-8", "ISO-8859-1", Charset.defaultCharset().name()));

        for (String cs : sets) {
            boolean matches;
            try {
                Charset charset = Charset.forName(cs);
                CharsetDecoder decoder = charset.newDecoder();
                CharBuffer buffer = decoder.decode(ByteBuffer.wrap(content));
                value = buffer.toString();
                matches = true;
            } catch (Exception e) {
                // unable to get a string with given encoding
                matches = false;
            }
            if (matches) {
                break;
            }
        }
        if (value == null) {
            value = new String(content, Charset.forName("UTF-8"));
        }
        // remove byte order mark (BOM) prefix
        if (value.startsWith("\uFEFF")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Combines content-based and name-based guesses, but only for non-empty content, so null or
     * empty content is always unknown. Types are ranked by corrected specificity, highest first:
     * octet-stream counts -1 and text/plain 0, so any more specific type wins over both. Example:
     * text/plain alongside a specific text type returns the specific one.
     */
    public MimeType getMimeType(String path, byte[] content) {
        Set<MimeType> mimeTypes = new HashSet<MimeType>();

        if (content != null && content.length > 0) {
            try {
                mimeTypes.addAll(mimeUtil.getMimeTypes(content));
            } catch (MimeException e) {
            }
            try {
                mimeTypes.addAll(mimeUtil.getMimeTypes(path));
            } catch (MimeException e) {
            }
        }

        if (isUnknownType(mimeTypes)) {
            return MimeUtil2.UNKNOWN_MIME_TYPE;
        }

        List<MimeType> types = new ArrayList<MimeType>(mimeTypes);
        Collections.sort(types, new Comparator<MimeType>() {
            public int compare(final MimeType obj1, final MimeType obj2) {
                return getCorrectedMimeSpecificity(obj2) - getCorrectedMimeSpecificity(obj1);
            }
        });
        return types.get(0);
    }

    /**
     * Only checks for "windows" in the lowercased os.name property; a missing property counts as
     * not Windows.
     */
    private static boolean isWin32() {
        String osDotName = System.getProperty("os.name");
        return (osDotName != null) && osDotName.toLowerCase().contains("windows");
    }

    /**
     * Unknown means no guesses at all, or only the library's unknown type.
     */
    private boolean isUnknownType(final Collection<MimeType> mimeTypes) {
        if (mimeTypes.isEmpty()) {
            return true;
        }

        if (mimeTypes.size() == 1) {
            if (mimeTypes.contains(MimeUtil2.UNKNOWN_MIME_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the generic types below any type with positive specificity when sorting.
     */
    private int getCorrectedMimeSpecificity(MimeType mimeType) {
        String mimeTypeStr = mimeType.toString();
        if (mimeTypeStr.equals("application/octet-stream")) {
            return -1;
        }
        if (mimeTypeStr.equals("text/plain")) {
            return 0;
        }
        return mimeType.getSpecificity();
    }

    public boolean isEmpty(Object[] array) {
        return (array == null || array.length == 0);
    }

    /**
     * Reads the whole LFS object stored for this repository and oid into memory; an object
     * LfsUtilities cannot find becomes 404 FileNotFound with the sha as its path.
     */
    public byte[] getLfsFileContent(String repo, String sha) throws Exception {
        Optional<URI> path = lfs.getObject(repo, sha);
        if (path.isPresent()) {
            try (InputStream in = new FileInputStream(new java.io.File(path.get()))) {
                return IOUtils.toByteArray(in);
            }
        } else {
            throw getPathNotFoundException(sha, null);
        }
    }

    /**
     * Copies the loader's stream in 4 KiB chunks until read signals end of stream, holding the
     * whole object in memory.
     */
    private byte[] getBytes(final ObjectLoader ldr) throws MissingObjectException, IOException {
        try (InputStream in = ldr.openStream()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) > 0) {
                os.write(tmp, 0, n);
            }
            byte[] buffer = os.toByteArray();
            return buffer;
        }
    }

    /**
     * Returned rather than thrown so callers can write throw at the call site. Example: "docs/a.md
     * not found in main", or just "… not found" without a refspec.
     */
    private AppException getPathNotFoundException(String path, String refspec) {
        String detail = Strings.isNullOrEmpty(refspec) ? "" : " in " + refspec;
        return new AppException(Response.Status.NOT_FOUND.getStatusCode(), "FileNotFound",
                path + " not found" + detail,
                null, null);
    }
}
