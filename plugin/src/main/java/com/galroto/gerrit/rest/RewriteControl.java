/*
 * Reads and deletes the backup refs kept under refs/delete/ and refs/rewrite/ for one project.
 * fill checks whether the current user can see refs/ and records the delete and resurrect
 * permissions. It then scans both namespaces with JGit and maps each parsable ref through
 * RefToBackupRef. delete checks the prefix, runs Gerrit's ref-operation validators on a DELETE
 * command, deletes the ref and fires a reference-updated event. Both paths take the user from the
 * injected provider.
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
     * "yyyyMMddHHmmss".length() is 14 and zeroId().name().length() is 40, so this regex matches
     * the one in RewritesHandler.
     */
    static final Pattern BRANCH_NAME_SPLITTER =
            Pattern.compile("^refs/(delete|rewrite)/(\\d{"
                    + "yyyyMMddHHmmss".length() + "})-(.*)-([a-z0-9]{" + ObjectId.zeroId().name().length() + "})?-(.*)$");
    private static final Logger LOG = LoggerFactory.getLogger(RewriteControl.class);

    private final GitRepositoryProvider repoProvider;
    private final Provider<IdentifiedUser> userProvider;
    private final ProjectCache projectCache;
    private final RefOperationValidators.Factory refValidatorsFactory;
    private final GitReferenceUpdated referenceUpdated;
    private final HpRefsDeletionValidator hpRefsDeletionValidator;

    @Inject
    RewriteControl(GitRepositoryProvider repoProvider, Provider<IdentifiedUser> userProvider,
                   ProjectCache projectCache, RefOperationValidators.Factory refValidatorsFactory,
                   GitReferenceUpdated referenceUpdated, HpRefsDeletionValidator hpRefsDeletionValidator) {
        this.repoProvider = repoProvider;
        this.userProvider = userProvider;
        this.projectCache = projectCache;
        this.refValidatorsFactory = refValidatorsFactory;
        this.referenceUpdated = referenceUpdated;
        this.hpRefsDeletionValidator = hpRefsDeletionValidator;
    }

    /**
     * Without view rights the resource comes back with an empty ref list and no permission flags
     * set.
     */
    public RewriteResource fill(String projectName) {
        RewriteResource resource = new RewriteResource(projectName);

        Collection<BackupRef> backupRefs = new LinkedList<>();
        try {
            Project.NameKey projectKey = Project.NameKey.parse(projectName);
            IdentifiedUser user = userProvider.get();
            if (!hasViewRights(user, projectKey)) {
                LOG.debug("User {} has no view permission to project: {}", user.getUserName(), projectName);
                return resource;
            }

            resource.setCanDelete(checkDeletePermissions(user, projectKey));
            resource.setCanResurrect(checkResurrectPermissions(user, projectKey));

            Optional<Repository> repo = repoProvider.getRepository(projectName);
            if (repo.isPresent()) {
                final RefDatabase refDatabase = repo.get().getRefDatabase();
                // The walk is closed by try-with-resources and the repository in finally. A read
                // failure is logged and leaves the list empty.
                try (RevWalk walk = new RevWalk(repo.get())) {
                    backupRefs = getBackupRefs(refDatabase, walk);
                } catch (IOException e) {
                    LOG.info("Reading backup refs from {}, is not possible", projectName);
                } finally {
                    repo.get().close();
                }
            }
        } finally {
            // Running in finally means the list is set even on the early no-rights return or when
            // an unchecked exception escapes.
            resource.setBackupRefs(backupRefs);
        }

        return resource;
    }

    /**
     * The result is a status map when the repository exists. Otherwise it is a plain Object and
     * nothing is deleted.
     */
    public Object delete(ProjectResource resource, DeleteRewrite.Input input) throws BadRequestException,
            ResourceConflictException, IOException {
        String backupRef = input.getBackupName();
        // The prefix is checked again here because delete can be called without RewritesHandler.
        if (!(backupRef.startsWith("refs/rewrite/") || backupRef.startsWith("refs/delete/"))) {
            String msg = String.format("Can only delete refs from %s and %s", "refs/rewrite/", "refs/delete/");
            throw new BadRequestException(msg);
        }

        Optional<Repository> repoOpt = repoProvider.getRepository(resource.getName());
        if (repoOpt.isPresent()) {
            performDelete(backupRef, repoOpt, resource.getNameKey());
            return ImmutableMap.<String, Object>builder().put("status", "OK").build();
        }
        return new Object();
    }

    protected Collection<BackupRef> getBackupRefs(RefDatabase refDatabase, RevWalk walk) throws IOException {

        // Values from both namespaces are merged. Each Ref keeps its full name, which is what the
        // splitter is matched against.
        Map<String, Ref> refs = new HashMap<>();
        refs.putAll(refDatabase.getRefs("refs/delete/"));
        refs.putAll(refDatabase.getRefs("refs/rewrite/"));
        // HashMap order is not defined, which is why the caller sorts. Refs the splitter rejects
        // come back null and are filtered out.
        return refs.values().stream().
                map(new RefToBackupRef(walk)).
                filter(Objects::nonNull).
                collect(Collectors.toList());
    }

    protected boolean hasViewRights(CurrentUser user, Project.NameKey projectName) {
        ProjectState state = projectCache.get(projectName);
        if (state == null) {
            LOG.info("Cannot get state for project: {}", projectName.get());
            return false;
        }
        ProjectControl pctl = state.controlFor(user);
        // Visibility is tested on refs/ as a whole. A project missing from the cache counts as not
        // visible.
        RefControl refControl = pctl.controlForRef("refs/");
        return refControl.isVisible();
    }

    protected boolean checkDeletePermissions(CurrentUser user, Project.NameKey projectName) {
        return hpRefsDeletionValidator.validate(user, projectName);
    }

    protected boolean checkResurrectPermissions(CurrentUser user, Project.NameKey projectName) {
        ProjectState state = projectCache.get(projectName);
        if (state == null) {
            LOG.info("Cannot get state for project: {}", projectName.get());
            return false;
        }
        ProjectControl pctl = state.controlFor(user);
        // && binds tighter, so this means owner, or both able to add refs and allowed to push to
        // at least one ref.
        return pctl.isOwner() || pctl.canAddRefs() && (Capable.OK.equals(pctl.canPushToAtLeastOneRef()));
    }

    private void performDelete(String backupRef, Optional<Repository> repoOpt, Project.NameKey project) throws IOException,
            ResourceConflictException, BadRequestException {
        RefUpdate u;
        // try-with-resources closes the repository taken from the Optional, so the Optional must
        // not be used afterwards.
        try (Repository r = repoOpt.get()) {
            Ref ref = r.exactRef(backupRef);
            if (ref == null) {
                throw new BadRequestException("");
            }
            RefUpdate.Result result;
            try {
                u = r.updateRef(backupRef);
                // Pinning the expected old id means a concurrent change to the ref gives a failed
                // result, which reaches the default branch below.
                u.setExpectedOldObjectId(ref.getObjectId());
                u.setNewObjectId(ObjectId.zeroId());
                u.setForceUpdate(true);
                // Validators run before the delete, and any rejection becomes a
                // BadRequestException.
                Optional<String> notValid = validateRefDeletion(project, u);
                if (notValid.isPresent()) {
                    throw new BadRequestException("User doesn't have delete permission");
                }
                result = u.delete();
            } catch (IOException e) {
                LOG.error("Cannot delete " + backupRef, e);
                throw e;
            }
            // Success results fire the event with the acting user's account. Deleting the current
            // branch and every other result raise ResourceConflictException.
            switch (result) {
                case NEW:
                case NO_CHANGE:
                case FAST_FORWARD:
                case FORCED:
                    referenceUpdated.fire(project, u, userProvider.get().getAccount());
                    break;
                case REJECTED_CURRENT_BRANCH:
                    LOG.warn("Cannot delete " + backupRef + ": " + result.name());
                    throw new ResourceConflictException("cannot delete current branch");
                default:
                    LOG.error("Cannot delete " + backupRef + ": " + result.name());
                    throw new ResourceConflictException("cannot delete branch: " + result.name());
            }
        }
    }

    private Optional<String> validateRefDeletion(Project.NameKey project, RefUpdate update) {
        // The command pairs the expected old id with the zero id, which marks it as a deletion.
        ReceiveCommand cmd = new ReceiveCommand(update.getExpectedOldObjectId(), update.getNewObjectId(),
                update.getName(), ReceiveCommand.Type.DELETE);
        RefOperationValidators refValidators = refValidatorsFactory.create(
                new Project(project), userProvider.get(), cmd);
        try {
            refValidators.validateForRefOperation();
        } catch (RefOperationValidationException e) {
            return Optional.of(e.getMessage());
        }
        return Optional.absent();
    }

    /**
     * Holds the caller's RevWalk, so it may only be applied while fill's walk is still open.
     */
    private static class RefToBackupRef implements Function<Ref, BackupRef> {
        private static final int REF_NAME = 3;
        private static final int NEW_REV_ID = 4;

        private final RevWalk walk;

        public RefToBackupRef(RevWalk walk) {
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
            // A non-matching ref yields null, which getBackupRefs filters out.
            if (!matcher.matches()) {
                LOG.info("the following ref: {} can't be parsed", ref);
                return null;
            }
            String oldRevComment = "";
            String newRevComment = "";
            ObjectId oldRevId = input.getObjectId();
            String refName = "";
            // On an IOException the fields not yet set stay empty strings, and a BackupRef is
            // still returned.
            try {
                RevCommit oldRev = walk.parseCommit(oldRevId);
                oldRevComment = XmlUtil.escape(oldRev.getShortMessage());
                String newRevId = matcher.group(NEW_REV_ID);
                // Group 4 is null when the ref has no new commit id, so no new message is read.
                if (!Strings.isNullOrEmpty(newRevId)) {
                    RevCommit newRev = walk.parseCommit(ObjectId.fromString(newRevId));
                    newRevComment = XmlUtil.escape(newRev.getShortMessage());
                }
                refName = XmlUtil.escape(matcher.group(REF_NAME));
            } catch (IOException e) {
                LOG.info("Exception was thrown while ref: {} was parsed", ref);
            }
            return new BackupRef(oldRevId.getName(), oldRevComment, newRevComment, ref, refName);
        }
    }
}
