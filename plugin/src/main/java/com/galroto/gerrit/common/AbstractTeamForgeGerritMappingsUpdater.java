/*
 * Watches the mapping XML file in repositories. As a ref-update listener it calls the subclass's
 * doUpdate when a ref moves to a tree whose mapping file differs. Its validate method checks
 * incoming commits that change the file and rejects those that delete it or fail the access-right
 * reader's validation. Subclasses decide which project and ref pairs matter and what the update
 * does. Both paths detect changes with a JGit tree diff filtered to the path from FilePaths, and
 * they do nothing when the provider yields no repository.
 */
package com.galroto.gerrit.common;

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
   * Appended to a revision so JGit resolves the commit's tree, not the commit, e.g.
   * "abc123^{tree}".
   */
  protected static final String TREE_SUFFIX = "^{tree}";
  protected static final String HEAD_TREE =
      org.eclipse.jgit.lib.Constants.HEAD + TREE_SUFFIX;

  /**
   * Display text used in messages; the path actually diffed and looked up is mappingFileName.
   */
  protected static final String MAPPINGS_FILE =
      "TeamForgeGerritMappings.xml" + " file";

  protected static final String VALIDATION_FAILED = MAPPINGS_FILE + " validation failed!";

  protected static final String MAPPINGS_FILE_REMOVED = MAPPINGS_FILE + " has been removed!";

  /**
   * Format arguments in order: file name, abbreviated SHA-1, wrapped short message, wrapped error
   * text; %n is the platform line separator.
   */
  protected static final String VALIDATION_AGAINST_SCHEMA_FAILED =
      "%n" + "Invalid %s syntax in commit:%n%n" + "  %s: %s%n%n" + "Reason: %s%n";

  protected static final String MAPPING_FILE_REMOVED =
      "%s was removed in commit:%n%n" + "  %s: %s%n%n" + "Cannot accept commits that remove this file.";

  /**
   * Formatted once when the class loads, because it depends only on MAPPINGS_FILE.
   */
  protected static final String MAPPING_CHANGED_TRIGGER_SYNC =
      String.format("%nNew %s detected.%n"
          + "Repositories access configuration will be updated%n"
          + "in background after this push.%n", MAPPINGS_FILE);

  protected static final String VALIDATION_READ_FAILED = "Cannot read %s to validate.%n" + "Reason: %s%n";

  protected final String mappingFileName;

  protected final GitRepositoryProvider repoProvider;
  protected final AccessRightReader accessRightReader;

  protected AbstractTeamForgeGerritMappingsUpdater(final FilePaths filePaths,
                                                   GitRepositoryProvider repoProvider,
                                                   AccessRightReader accessRightReader) {
    this.repoProvider = repoProvider;
    this.accessRightReader = accessRightReader;
    // The path used for diffs and tree lookups is fixed at construction.
    mappingFileName = filePaths.defaultXmlMappingFileName();
  }

  @Override
  public void onGitReferenceUpdated(Event event) {
    Project.NameKey projectName = Project.NameKey.parse(event.getProjectName());
    // The subclass filter runs before any repository is opened.
    if (isNotInteresting(projectName, event.getRefName())) {
      return;
    }

    final String oldRev = event.getOldObjectId();
    final String newRev = event.getNewObjectId();

    LOG.debug("Ref update from {} to {} in project {}", oldRev, newRev, projectName.get());

    boolean update = false;

    // An old id equal to the zero id means the ref was just created, so there is no old tree to
    // diff.
    if (oldRev.equals(ObjectId.zeroId().getName())) {
      // new project
      // add mappings comes with a commit that must be validated and thus we will reject an update
      // during validation in case mappings are unreadable.
      LOG.debug("Access right config update for newly created repo. Skipping refresh.");
    } else {
      // check whether TeamForgeGerritMappings.xml was modified
      final Optional<Repository> repoOpt = repoProvider.getRepository(projectName);
      if (!repoOpt.isPresent()) {
        LOG.warn("Cannot open repository for project: {}", projectName.get());
        return;
      }
      // The repository from the provider is closed when the diff is done.
      try (Repository repo = repoOpt.get()) {
        ObjectId oldTree = repo.resolve(oldRev + AbstractTeamForgeGerritMappingsUpdater.TREE_SUFFIX);
        ObjectId newTree = repo.resolve(newRev + AbstractTeamForgeGerritMappingsUpdater.TREE_SUFFIX);
        // A diff failure is logged inside hasModificationsForMappings and counts as no change, so
        // doUpdate is skipped.
        if (hasModificationsForMappings(oldTree, newTree, repo, event.getProjectName())) {
          LOG.debug("Access right config update for updated mapping");
          update = true;
        }
      } catch (IOException e) {
        LOG.error(String.format("Cannot update access right configuration based on new %s configuration.",
            MAPPINGS_FILE), e);
      }
    }

    // doUpdate runs after the repository has been closed.
    if (update) {
      doUpdate(projectName);
    }
  }

  public List<CommitValidationMessage> validate(CommitReceivedEvent commitEvent)
      throws CommitValidationException {
    if (isNotInteresting(commitEvent)) {
      return Collections.emptyList();
    }

    // validate if TeamForgeGerritMappings.xml is modified in a commit
    final Optional<Repository> repoOpt = repoProvider.getRepository(commitEvent.project.getNameKey());
    if (!repoOpt.isPresent()) {
      LOG.warn("Cannot open repository for project: {}", commitEvent.project.getName());
      return Collections.emptyList();
    }
    try (Repository repo = repoOpt.get(); TreeWalk treeWalk = new TreeWalk(repo)) {
      // Compares the current HEAD tree with the pushed commit's tree, not with the commit's
      // parent; with no resolvable HEAD the file counts as unchanged.
      if (hasModificationsForMappings(commitEvent, repo)) {
        // Walks only the pushed commit's tree, filtered to the mapping path, to find the file's
        // blob.
        treeWalk.setFilter(PathFilter.create(mappingFileName));
        treeWalk.addTree(commitEvent.commit.getTree());
        final String shortMsg = commitEvent.commit.getShortMessage();
        // Eight hex digits identify the commit in the messages.
        final String abbreviatedSha1 = commitEvent.commit.getId().abbreviate(8).name();

        // The file changed against HEAD but is absent from the new tree, so it was deleted and the
        // push is rejected.
        if (!treeWalk.next()) {
          throw new CommitValidationException(MAPPINGS_FILE_REMOVED,
              newCommitValidationMsg(
                  String.format(MAPPING_FILE_REMOVED, mappingFileName, abbreviatedSha1, wrap(shortMsg)),
                  true));
        } else {
          ObjectId mappingFileId = treeWalk.getObjectId(0);
          ObjectLoader loader = repo.open(mappingFileId);
          try {
            // Either exception from the reader rejects the commit, quoting its message wrapped at
            // 70 columns.
            accessRightReader.validate(loader.openStream());
          } catch (IOException | SAXException e) {
            LOG.warn(String.format("Validation of %s in repository %s failed.", MAPPINGS_FILE,
                commitEvent.project.getName()));
            throw new CommitValidationException(VALIDATION_FAILED,
                newCommitValidationMsg(String.format(VALIDATION_AGAINST_SCHEMA_FAILED, mappingFileName,
                    abbreviatedSha1, wrap(shortMsg), wrap(e.getMessage())), true));
          }
        }
        // A valid changed file yields a non-error message telling the pusher that access
        // configuration will be refreshed after the push.
        return newCommitValidationMsg(MAPPING_CHANGED_TRIGGER_SYNC, false);
      } else {
        // TeamForgeGerritMappings.xml not changed, nothing to do.
        return Collections.emptyList();
      }
    } catch (IOException e) {
      // Likely JGit error. Rejecting push
      String msg =
          String.format(VALIDATION_READ_FAILED, mappingFileName, e.getMessage());
      LOG.error(msg, e);
      // A read failure rejects the push, so the file is not accepted without being checked.
      throw new CommitValidationException(VALIDATION_FAILED, newCommitValidationMsg(msg, true));
    }
  }

  private boolean isNotInteresting(final CommitReceivedEvent commitEvent) {
    return isNotInteresting(commitEvent.project.getNameKey(), commitEvent.refName);
  }

  protected abstract boolean isNotInteresting(Project.NameKey project, String ref);

  protected abstract void doUpdate(Project.NameKey projectName);

  /**
   * Check if the mapping file in the new commit differs from the one at HEAD
   *
   * @param commitEvent  commit event
   * @param repo git repository
   * @return true in case the mapping file has been modified
   */
  protected boolean hasModificationsForMappings(CommitReceivedEvent commitEvent, Repository repo) {
    try {
      // HEAD^{tree} resolves to null when the repository has no HEAD commit, and then nothing
      // counts as modified.
      final ObjectId currentHead = repo.resolve(HEAD_TREE);
      if (currentHead == null) {
        return false;
      }
      return hasModificationsForMappings(currentHead, commitEvent.commit.getTree(),
          repo, commitEvent.project.getName());
    } catch (RevisionSyntaxException | IOException e) {
      LOG.error(
          "Cannot resolve HEAD for repository {}",
          commitEvent.project.getName(), e);
      return false;
    }
  }

  protected boolean hasModificationsForMappings(
      final ObjectId oldTree,
      final ObjectId newTree,
      final Repository repo,
      final String repoName) {
    // The Git wrapper and the object reader are closed after the diff; both tree parsers read
    // through this reader.
    try (Git git = new Git(repo); ObjectReader reader = repo.newObjectReader()) {
      CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
      oldTreeParser.reset(reader, oldTree);
      CanonicalTreeParser newTreeParser = new CanonicalTreeParser();
      newTreeParser.reset(reader, newTree);
      // The path filter limits the diff to entries for the mapping path, so a non-empty list means
      // the file was added, changed or deleted.
      List<DiffEntry> diff =
          git.diff().setPathFilter(PathFilter.create(mappingFileName))
              .setOldTree(oldTreeParser).setNewTree(newTreeParser).call();
      return !diff.isEmpty();
    } catch (IOException | GitAPIException e) {
      LOG.error(
          String.format(
              "Cannot compute diff while validating content of %s for repository %s",
              mappingFileName, repoName), e);
      // Returning false means both callers treat a diff error as no change.
      return false;
    }
  }

  protected List<CommitValidationMessage> newCommitValidationMsg(final String msg,
                                                                 final boolean isError) {
    // isError true marks the message as an error; false sends it as information.
    return Arrays.asList(new CommitValidationMessage(msg, isError));
  }

  protected String wrap(final String msg) {
    // Wraps commit subjects and error text at 70 columns for push output.
    return WordUtils.wrap(msg, 70);
  }
}
