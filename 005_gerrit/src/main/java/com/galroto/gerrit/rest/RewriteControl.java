/*
 * Lists a project's backup refs under refs/delete/ and refs/rewrite/ together with the caller's
 * rights, and deletes a chosen backup ref on request. fill checks visibility through the project
 * cache and records the delete and resurrect rights. It then opens the repository and turns each
 * backup ref into a BackupRef through RefToBackupRef, which parses the ref name with
 * BRANCH_NAME_SPLITTER and reads commit subjects with a shared RevWalk. delete checks the prefix;
 * performDelete then runs Gerrit's ref operation validators on a DELETE command, removes the ref
 * with a forced update and fires a reference-updated event on success. The singleton holds only
 * injected collaborators, and the acting user comes from the user provider on each call.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.workers.HpRefsDeletionValidator;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.common.data.Capable;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.validators.RefOperationValidationException;
import com.google.gerrit.server.git.validators.RefOperationValidators;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.server.project.RefControl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RewriteControl {
    /**
     * Splits a backup ref name into five groups: the namespace (delete or rewrite), a 14-digit
     * stamp whose width is the length of "yyyyMMddHHmmss", the original ref name, an optional
     * 40-character id whose width is the length of the zero ObjectId's name, and a trailing part.
     * When the id is absent, two hyphens sit side by side: "refs/delete/<14 digits>-topic--x"
     * gives group 3 "topic", an empty group 4 and group 5 "x".
     */
    static final Pattern BRANCH_NAME_SPLITTER = Pattern.compile(
            "^refs/(delete|rewrite)/(\\d{" + "yyyyMMddHHmmss".length() + "})-(.*)-([a-z0-9]{" + ObjectId.zeroId().name().length() + "})?-(.*)$");
    private static final Logger LOG = LoggerFactory.getLogger(RewriteControl.class);

    private final GitRepositoryProvider repoProvider;
    private final Provider<IdentifiedUser> userProvider;
    private final ProjectCache projectCache;
    private final RefOperationValidators.Factory refValidatorsFactory;
    private final GitReferenceUpdated referenceUpdated;
    /**
     * Decides only the canDelete flag reported by fill; an actual deletion is checked separately
     * by the ref operation validators in validateRefDeletion.
     */
    private final HpRefsDeletionValidator hpRefsDeletionValidator;

    @Inject
    RewriteControl(GitRepositoryProvider repoProvider,
            Provider<IdentifiedUser> userProvider,
            ProjectCache projectCache,
            RefOperationValidators.Factory refValidatorsFactory,
            GitReferenceUpdated referenceUpdated,
            HpRefsDeletionValidator hpRefsDeletionValidator) {
        this.repoProvider = repoProvider;
        this.userProvider = userProvider;
        this.projectCache = projectCache;
        this.refValidatorsFactory = refValidatorsFactory;
        this.referenceUpdated = referenceUpdated;
        this.hpRefsDeletionValidator = hpRefsDeletionValidator;
    }

    /**
     * Always returns a resource for the name, and the backup refs are assigned in the finally
     * block. The list stays empty when the user lacks view rights, the repository is absent or the
     * refs can't be read. If anything inside throws, the list collected so far is still assigned
     * before the exception propagates.
     */
    public RewriteResource fill(String projectName) {
        RewriteResource resource = new RewriteResource(projectName);
        Collection<BackupRef> backupRefs = new LinkedList<>();
        try {
            Project.NameKey projectKey = Project.NameKey.parse(projectName);
            IdentifiedUser user = userProvider.get();

            // Returning here skips both permission checks, so the rights flags are never set for a
            // project the user can't see.
            if (!hasViewRights(user, projectKey)) {
                LOG.debug("User {} has no view permission to project: {}", user.getUserName(), projectName);
                return resource;
            }

            resource.setCanDelete(checkDeletePermissions(user, projectKey));
            resource.setCanResurrect(checkResurrectPermissions(user, projectKey));

            // An absent repository is not an error: the resource goes back with no backup refs.
            Optional<Repository> repo = repoProvider.getRepository(projectName);
            if (repo.isPresent()) {
                RefDatabase refDatabase = repo.get().getRefDatabase();
                try (RevWalk walk = new RevWalk(repo.get())) {
                    backupRefs = getBackupRefs(refDatabase, walk);
                } catch (IOException ex) {
                    LOG.info("Reading backup refs from {}, is not possible", projectName);
                } finally {
                    // The repository from the provider is closed here, after the walk that reads
                    // from it is done.
                    repo.get().close();
                }
            }
        } finally {
            resource.setBackupRefs(backupRefs);
        }
        return resource;
    }

    /**
     * Only names under refs/rewrite/ or refs/delete/ are accepted, so this path can't remove
     * ordinary branches or tags. An absent repository yields a bare Object instead of the OK
     * status map.
     */
    public Object delete(ProjectResource resource, DeleteRewrite.Input input) throws
            BadRequestException, ResourceConflictException, IOException {
        String backupRef = input.getBackupName();
        if (!backupRef.startsWith("refs/rewrite/")
                && !backupRef.startsWith("refs/delete/")) {
            String msg = String.format("Can only delete refs from %s and %s", "refs/rewrite/",
                    "refs/delete/");
            throw new BadRequestException(msg);
        }

        Optional<Repository> repoOpt = repoProvider.getRepository(resource.getName());
        if (repoOpt.isPresent()) {
            performDelete(backupRef, repoOpt, resource.getNameKey());
            return ImmutableMap.builder().put("status", "OK").build();
        } else {
            return new Object();
        }
    }

    /**
     * Collects both backup namespaces into one map, converts each entry and drops the nulls that
     * RefToBackupRef returns for unparseable names. Entries from the second lookup replace any
     * from the first that are stored under an equal key.
     */
    protected Collection<BackupRef> getBackupRefs(RefDatabase refDatabase, RevWalk walk) throws IOException {
        Map<String, Ref> refs = new HashMap<>();
        refs.putAll(refDatabase.getRefs("refs/delete/"));
        refs.putAll(refDatabase.getRefs("refs/rewrite/"));

        return refs.values().
                stream().
                map(new RefToBackupRef(walk)).
                filter(Objects::nonNull).
                collect(Collectors.toList());
    }

    /**
     * A project missing from the cache counts as not visible.
     */
    protected boolean hasViewRights(CurrentUser user, Project.NameKey projectName) {
        ProjectState state = projectCache.get(projectName);
        if (state == null) {
            LOG.info("Cannot get state for project: {}", projectName.get());
            return false;
        }
        ProjectControl pctl = state.controlFor(user);

        // Visibility is checked for the whole refs/ namespace, not for the deleted ref's parent
        RefControl refControl = pctl.controlForRef("refs/");
        return refControl.isVisible();
    }
    protected boolean checkDeletePermissions(CurrentUser user, Project.NameKey projectName) {
        return hpRefsDeletionValidator.validate(user, projectName);
    }

    /**
     * True for project owners, or for users who may create refs and for whom
     * canPushToAtLeastOneRef returns Capable.OK. A project missing from the cache gives false.
     */
    protected boolean checkResurrectPermissions(CurrentUser user, Project.NameKey projectName) {
        ProjectState state = projectCache.get(projectName);
        if (state == null) {
            LOG.info("Cannot get state for project: {}", projectName.get());
            return false;
        }
        ProjectControl pctl = state.controlFor(user);
        return pctl.isOwner() || (pctl.canAddRefs() && Capable.OK.equals(pctl.canPushToAtLeastOneRef()));
    }

    /**
     * Needs repoOpt to be present, which delete checks before calling. Try-with-resources closes
     * the repository whatever the outcome.
     */
    private void performDelete(String backupRef, Optional<Repository> repoOpt,
            Project.NameKey project) throws IOException, ResourceConflictException, BadRequestException {
        try(Repository repository = repoOpt.get()) {
            // A name with the right prefix but no existing ref is rejected as a bad request before
            // any update is prepared.
            if (repository.exactRef(backupRef) == null) throw new BadRequestException("");
            final RefUpdate update;
            final RefUpdate.Result result;
            try {
                update = repository.updateRef(backupRef);
                // Pinning the expected old id to the ref's current value makes the delete return a
                // non-success result if the ref moves in between; the default case below turns
                // that into a conflict.
                update.setExpectedOldObjectId(update.getRef().getObjectId());
                // The zero new id together with forcing marks this as a deletion that need not be
                // a fast-forward.
                update.setNewObjectId(ObjectId.zeroId());
                update.setForceUpdate(true);
                // Any validator message counts as a refusal; its text is dropped and a fixed
                // permission error is thrown instead.
                Optional<String> notValid = validateRefDeletion(project, update);
                if (notValid.isPresent()) {
                    throw new BadRequestException("User doesn't have delete permission");
                } else {
                    result = update.delete();
                }
            } catch (IOException ioe) {
                LOG.error("Cannot delete " + backupRef, ioe);
                throw ioe;
            }
            // Only these results count as success and fire the reference-updated event with the
            // current user's account.
            switch (result) {
                case NEW:
                case NO_CHANGE:
                case FAST_FORWARD:
                case FORCED:
                    referenceUpdated.fire(project, update, userProvider.get().getAccount());
                    break;
                case REJECTED_CURRENT_BRANCH:
                    LOG.warn("Cannot delete " + backupRef + ": " + result.name());
                    throw new ResourceConflictException("cannot delete current branch");
                // Any other result, such as a lock failure, is logged as an error and reported as
                // a conflict carrying the result name.
                default:
                    LOG.error("Cannot delete " + backupRef + ": " + result.name());
                    throw new ResourceConflictException("cannot delete branch: " + result.name());
            }
        }
    }

    /**
     * Builds a DELETE ReceiveCommand from the prepared update's old id, new id and name, and runs
     * Gerrit's ref operation validators for the current user. Returns the validation exception's
     * message, or absent when validation passes.
     */
    private Optional<String> validateRefDeletion(
            Project.NameKey project, RefUpdate update) {
        final ReceiveCommand cmd =
                new ReceiveCommand(update.getExpectedOldObjectId(), update.getNewObjectId(), update.getName(),
                        ReceiveCommand.Type.DELETE);
        RefOperationValidators refValidators =
                refValidatorsFactory.create(
                        new com.google.gerrit.reviewdb.client.Project(project),
                        userProvider.get(),
                        cmd);
        try {
            refValidators.validateForRefOperation();
        } catch (RefOperationValidationException e) {
            return Optional.of(e.getMessage());
        }
        return Optional.absent();
    }

    /**
     * Maps a ref to a BackupRef for the stream in getBackupRefs. It shares the caller's RevWalk,
     * so it is used only while that walk is open.
     */
    private static class RefToBackupRef implements Function<Ref, BackupRef> {
        private final RevWalk walk;

        public RefToBackupRef(RevWalk walk){
            this.walk = walk;
        }

        @Override
        public BackupRef apply(Ref input) {
            if (input == null) {
                LOG.info("input ref cannot be null");
                return null;
            }
            String ref = input.getName();
            Matcher matcher = BRANCH_NAME_SPLITTER.matcher(ref);
            // Refs in the backup namespaces whose names don't fit BRANCH_NAME_SPLITTER are skipped
            // by returning null.
            if (!matcher.matches()) {
                LOG.info("the following ref: {} can't be parsed", ref);
                return null;
            }
            // These stay empty if reading a commit throws IOException, so such a ref still appears
            // with its id and full name.
            String oldRevComment = "";
            String newRevComment = "";
            ObjectId oldRevId = input.getObjectId();
            String refName = "";
            try {
                RevCommit oldRev = walk.parseCommit(oldRevId);
                oldRevComment = XmlUtil.escape(oldRev.getShortMessage());
                // Group 4 is the optional new revision id; when it is present, that commit's
                // subject is read as well. Subjects and the original ref name from group 3 are
                // XML-escaped.
                String newRevId = matcher.group(4);
                if (!Strings.isNullOrEmpty(newRevId)) {
                    RevCommit newRev = walk.parseCommit(ObjectId.fromString(newRevId));
                    newRevComment = XmlUtil.escape(newRev.getShortMessage());
                }
                refName = XmlUtil.escape(matcher.group(3));
            } catch (IOException ex) {
                LOG.info("Exception was thrown while ref: {} was parsed", ref);
            }
            // The old revision is the object the backup ref points to, and its id comes from the
            // ref itself rather than from the walk.
            return new BackupRef(
                    oldRevId.getName(),
                    oldRevComment,
                    newRevComment,
                    ref,
                    refName
            );
        }
    }
}
