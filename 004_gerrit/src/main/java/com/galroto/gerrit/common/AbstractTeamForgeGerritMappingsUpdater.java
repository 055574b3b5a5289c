/*
 * Watches Gerrit ref updates and incoming commits for changes to the mappings XML file whose path
 * comes from FilePaths. After a ref update it resolves the old and new revisions to trees and
 * diffs them, filtered to that one path. If the file changed, it calls the subclass's doUpdate.
 * During commit validation it diffs the repository's HEAD tree against the commit's tree. When the
 * file changed, the commit is rejected if the file is gone or fails the access-right reader's
 * validation; otherwise an informational message is returned. Subclasses choose which projects and
 * refs matter and what an update does.
 */
package com.galroto.gerrit.common;

import static java.lang.String.format;

import com.galroto.gerrit.AccessRightReader;
import com.galroto.gerrit.FilePaths;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.google.common.base.Optional;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.WordUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public abstract class AbstractTeamForgeGerritMappingsUpdater implements GitReferenceUpdatedListener {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTeamForgeGerritMappingsUpdater.class);

    /**
     * Appending this to a revision string makes Repository.resolve return the tree of that commit
     * instead of the commit itself.
     */
    protected static final String TREE_SUFFIX = "^{tree}";
    /**
     * Resolves to the tree of the repository's current HEAD commit, which is the baseline for
     * commits that are not applied yet.
     */
    protected static final String HEAD_TREE = Constants.HEAD + TREE_SUFFIX;
    
    /**
     * This is only a display label used in messages; the actual path in the repository is
     * mappingFileName.
     */
    protected static final String MAPPINGS_FILE = format("%s file", "TeamForgeGerritMappings.xml");
    protected static final String VALIDATION_FAILED = format("%s validation failed!", MAPPINGS_FILE);
    protected static final String MAPPINGS_FILE_REMOVED = format("%s has been removed!", MAPPINGS_FILE);

    /**
     * Format arguments in order: mapping file path, abbreviated commit id, wrapped short commit
     * message, wrapped failure reason.
     */
    protected static final String VALIDATION_AGAINST_SCHEMA_FAILED = 
            "%nInvalid %s syntax in commit:%n%n" +
            "  %s: %s%n" +
            "%nReason: %s%n";
    /**
     * Format arguments in order: mapping file path, abbreviated commit id, wrapped short commit
     * message.
     */
    protected static final String MAPPING_FILE_REMOVED = 
            "%s was removed in commit:%n%n" +
            "  %s: %s%n%n" +
            "Cannot accept commits that remove this file.";
    /**
     * Formatted once when the class loads, so it has no placeholders left and is sent to the
     * pusher as it is.
     */
    protected static final String MAPPING_CHANGED_TRIGGER_SYNC = 
            format(
                "%nNew %s detected.%n" +
                "Repositories access configuration will be updated%n" +
                "in background after this push.%n",
            MAPPINGS_FILE);

    /**
     * Format arguments: mapping file path and the exception message.
     */
    protected static final String VALIDATION_READ_FAILED = 
            "Cannot read %s to validate.%n" +
            "Reason: %s%n";
    
    /**
     * Repository-relative path of the mappings file, used as the PathFilter for both the diff and
     * the tree walk.
     */
    protected final String mappingFileName;
    
    protected final GitRepositoryProvider repoProvider;
    protected final AccessRightReader accessRightReader;

    protected AbstractTeamForgeGerritMappingsUpdater(
            FilePaths filePaths,
            GitRepositoryProvider repoProvider, 
            AccessRightReader accessRightReader) {
        this.repoProvider = repoProvider;
        this.accessRightReader = accessRightReader;
        mappingFileName = filePaths.defaultXmlMappingFileName();
    }

    @Override
    public void onGitReferenceUpdated(GitReferenceUpdatedListener.Event event) {
        Project.NameKey project = Project.NameKey.parse(event.getProjectName());
        // The subclass filters out projects and refs that it does not handle before any repository
        // is opened.
        if (isNotInteresting(project, event.getRefName())) {
            return;
        }
        String oldRev = event.getOldObjectId();
        String newRev = event.getNewObjectId();
        LOG.debug("Ref update from {} to {} in project {}", oldRev, newRev, project.get());
        
        boolean update = false;
        // An all-zero old id means the ref was just created, so there is no earlier tree to
        // compare with and no refresh is triggered.
        if (oldRev.equals(ObjectId.zeroId().getName())) {
            // Access right config update for newly created repo. Skip update
            LOG.debug("Access right config update for newly created repo. Skipping refresh.");
        } else {
            
            Optional<Repository> repoOpt = repoProvider.getRepository(project);
            if (!repoOpt.isPresent()) {
                LOG.warn("Cannot open repository for project: {}", project.get());
                return;
            }
            
            // Try-with-resources closes the repository, including on the IOException path.
            try (Repository repo = repoOpt.get()) {
                // If a revision cannot be resolved, the result is null; the tree diff helper
                // treats a null old tree as empty.
                ObjectId oldTree = repo.resolve(oldRev + TREE_SUFFIX);
                ObjectId newTree = repo.resolve(newRev + TREE_SUFFIX);
                if (hasModificationsForMappings(oldTree, newTree, repo, event.getProjectName())) {
                    LOG.debug("Access right config update for updated mapping");
                    update = true;
                }
            } catch (IOException ex) {
                LOG.error(format(
                        "Cannot update access right configuration " +
                        "based on new %s configuration.", MAPPINGS_FILE), ex);
            }
        }

        // doUpdate runs only after the repository has been closed, and only when the diff showed a
        // change to the mapping file.
        if (update) {
            doUpdate(project);
        }
    }

    /**
     * Returns an empty list when the event is filtered out, the repository cannot be opened or the
     * mapping file is unchanged. It returns one non-error message when the new file validates, and
     * throws CommitValidationException when the file was removed, fails validation or cannot be
     * read.
     */
    public List<CommitValidationMessage> validate(CommitReceivedEvent commitEvent) throws CommitValidationException {
        
        if (isNotInteresting(commitEvent)) {
            return Collections.emptyList();
        }
        
        Optional<Repository> repoOpt = repoProvider.getRepository(commitEvent.project.getNameKey());
        if (!repoOpt.isPresent()) {
            LOG.warn("Cannot open repository for project: {}", commitEvent.project.getName());
            return Collections.emptyList();
        }

        // The TreeWalk is opened together with the repository so that both are closed on every
        // exit path.
        try (Repository repo = repoOpt.get(); TreeWalk treeWalk = new TreeWalk(repo)) {

            // Commits that leave the mapping file unchanged relative to HEAD are accepted without
            // reading the file.
            if (!hasModificationsForMappings(commitEvent, repo)) {
                return Collections.emptyList();
            }

            // Restricting the walk to the mapping path means next() only yields an entry if that
            // path exists in the commit's tree.
            treeWalk.setFilter(PathFilter.create(mappingFileName));
            treeWalk.addTree(commitEvent.commit.getTree());

            String shortMsg = commitEvent.commit.getShortMessage();
            // The first 8 hex digits of the commit id identify the commit in the rejection
            // messages.
            String abbreviatedSha1 = commitEvent.commit.getId().abbreviate(8).name();
            // A change was detected but the path is absent from the new tree, so the commit
            // deleted the file and is rejected.
            if (!treeWalk.next()) {
                throw new CommitValidationException(MAPPINGS_FILE_REMOVED,
                        newCommitValidationMsg(format(MAPPING_FILE_REMOVED,
                                        mappingFileName, abbreviatedSha1, wrap(shortMsg)),
                                true));
            }
            
            // Index 0 is the only tree added to the walk, the commit's tree, so this is the blob
            // id of the new mapping file.
            ObjectId mappingFileId = treeWalk.getObjectId(0);
            ObjectLoader loader = repo.open(mappingFileId);
            
            try {
                // Either read errors or XML parse and schema errors reject the commit; the reason
                // text is wrapped into the message.
                accessRightReader.validate(loader.openStream());
            } catch (IOException | SAXException ex) {
                LOG.warn(format("Validation of %s in repository %s failed.", MAPPINGS_FILE, commitEvent.project.getName()));
                throw new CommitValidationException(VALIDATION_FAILED,
                        newCommitValidationMsg(format(VALIDATION_AGAINST_SCHEMA_FAILED,
                                                        mappingFileName, abbreviatedSha1, wrap(shortMsg),
                                                        wrap(ex.getMessage())),
                                true));
            }

            // On success, a single non-error message tells the pusher that access configuration
            // will be refreshed after the push.
            return newCommitValidationMsg(MAPPING_CHANGED_TRIGGER_SYNC, false);

        } catch (IOException ex) {
            String msg = format(VALIDATION_READ_FAILED, mappingFileName, ex.getMessage());
            LOG.error(msg, ex);
            throw new CommitValidationException(VALIDATION_FAILED, newCommitValidationMsg(msg, true));
        }

    }

    private boolean isNotInteresting(CommitReceivedEvent commitEvent){
        return isNotInteresting(commitEvent.project.getNameKey(), commitEvent.refName);
    }
    
    /**
     * Returning true makes both the ref-update handler and validate ignore the event.
     */
    protected abstract boolean isNotInteresting(Project.NameKey project, String refName);

    protected abstract void doUpdate(Project.NameKey project);

    /**
     * Checks if mapping file has been modified in commit.
     * The commit may not be applied to repository yet.
     */
    protected boolean hasModificationsForMappings(CommitReceivedEvent commitEvent, Repository repo) {
        // On a repository with no HEAD, resolve yields null, so the commit is diffed against an
        // empty tree and any mapping file it contains counts as a change.
        try {
            ObjectId currentHead = repo.resolve(HEAD_TREE);
            ObjectId newTree = commitEvent.commit.getTree();
            return hasModificationsForMappings(currentHead, newTree, repo, commitEvent.project.getName());
        } catch (RevisionSyntaxException | IOException ex) {
            LOG.error("Cannot resolve HEAD for repository {}", commitEvent.project.getName(), ex);
            return false;
        }
    }

    /**
     * Checks if mapping file has been modified between trees
     */
    protected boolean hasModificationsForMappings(ObjectId oldTree, ObjectId newTree, Repository repo, String repoName) {
        try (Git git = new Git(repo); ObjectReader reader = repo.newObjectReader()) {
            CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
            // Leaving the parser unreset makes it an empty tree, so every file at the mapping path
            // in the new tree shows up as an addition.
            if (oldTree != null) {
                oldTreeParser.reset(reader, oldTree);
            }
            CanonicalTreeParser newTreeParser = new CanonicalTreeParser();
            newTreeParser.reset(reader, newTree);

            // The path filter limits the diff to the mapping file, so any add, delete or modify of
            // it yields a non-empty list.
            List<DiffEntry> diff = git.diff().setPathFilter(PathFilter.create(mappingFileName))
                    .setOldTree(oldTreeParser).setNewTree(newTreeParser)
                    .call();
            return !diff.isEmpty();
        } catch (IOException | GitAPIException ex) {
            LOG.error(format("Cannot compute diff while validating content " +
                                "of %s for repository %s", mappingFileName, repoName),
                         ex);
            // Diff errors are reported as no modification, which suppresses both validation and
            // doUpdate.
            return false;
        }
    }

    /**
     * Wraps one message in a single-element list; error true marks it as a rejection message and
     * false as informational.
     */
    protected List<CommitValidationMessage> newCommitValidationMsg(String msg, boolean error) {
        return Arrays.asList(new CommitValidationMessage(msg, error));
    }

    /**
     * Breaks text at 70 columns so that long commit subjects and exception messages stay readable
     * in push output.
     */
    protected String wrap(String msg) {
        return WordUtils.wrap(msg, 70);
    }
}
