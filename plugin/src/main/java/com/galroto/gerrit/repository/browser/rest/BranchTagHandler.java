/*
 * Performs branch and tag administration for a given user by running Gerrit's own project
 * operations inside the request scope that RestRequestManager sets up for that user, then reading
 * the result back through GitCallHandler. Each operation builds a ProjectControl for the named
 * repository and user, so permissions are judged for that user. Branch and tag creation, and tag
 * deletion, turn every failure into an AppException with a 404 status and a fault code. Tag
 * deletion goes straight through JGit and then fires a reference-updated event, and tag creation
 * with notes checks the notes ref permission before the tag exists and writes the note afterwards.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.google.common.base.Strings;
import com.google.gerrit.extensions.api.projects.BranchInfo;
import com.google.gerrit.extensions.api.projects.BranchInput;
import com.google.gerrit.extensions.api.projects.TagInfo;
import com.google.gerrit.extensions.api.projects.TagInput;
import com.google.gerrit.extensions.restapi.IdString;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.project.BranchResource;
import com.google.gerrit.server.project.BranchesCollection;
import com.google.gerrit.server.project.CreateBranch;
import com.google.gerrit.server.project.CreateTag;
import com.google.gerrit.server.project.DeleteBranch;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.RefControl;
import com.google.gerrit.server.project.SetHead;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.Callable;

import javax.ws.rs.core.Response;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ReceiveCommand;

@Singleton
public class BranchTagHandler {
    /**
     * Runs callables in the request scope of a given user and hands out scoped instances; every
     * Gerrit project operation here goes through it.
     */
    private final RestRequestManager manager;
    private final ProjectControl.GenericFactory projectControlFactory;
    private final BranchesCollection branchesCollection;
    private final DeleteBranch deleteBranch;
    private final GitCallHandler gitCallHandler;
    /**
     * Fired after a tag is deleted directly through JGit, since that deletion bypasses Gerrit's
     * own ref update path.
     */
    private final GitReferenceUpdated refUpdated;
    private final SetHead setHead;

    @Inject
    BranchTagHandler(RestRequestManager manager, ProjectControl.GenericFactory projectControlFactory,
            BranchesCollection branchesCollection, DeleteBranch deleteBranch,
            GitCallHandler gitCallHandler, GitReferenceUpdated refUpdated, SetHead setHead) {
        this.manager = manager;
        this.projectControlFactory = projectControlFactory;
        this.branchesCollection = branchesCollection;
        this.deleteBranch = deleteBranch;
        this.gitCallHandler = gitCallHandler;
        this.refUpdated = refUpdated;
        this.setHead = setHead;
    }

    /**
     * Exceptions from the scoped call, including the owner refusal, propagate unchanged to the
     * caller.
     */
    public void setDefaultBranch(CurrentUser user, String repository, String ref) throws Exception {
        manager.callInScope(user, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
                // Ownership is required on top of whatever SetHead itself checks; a non-owner gets
                // 403 before SetHead is called.
                if (!projectControl.isOwner()) {
                    throw new AppException(
                            Response.Status.FORBIDDEN.getStatusCode(), "CannotSetDefaultBranch",
                            "Only project owner can set default branch", null, null);
                }
                ProjectResource projectResource = new ProjectResource(projectControl);

                SetHead.Input input = new SetHead.Input();
                input.ref = ref;
                setHead.apply(projectResource, input);
                return null;
            }
        });
    }

    public Reference createBranch(final String baseUrl, final CurrentUser user,
                                final String repository, final String ref, String revision) throws AppException {
        // The factory is fetched before the try block, so a failure here is not turned into a
        // CreateBranchFault.
        final CreateBranch.Factory factory = manager.getScopedInstance(CreateBranch.Factory.class);
        try {
            BranchInfo branchInfo = manager.callInScope(user, new Callable<BranchInfo>() {
                @Override
                public BranchInfo call() throws Exception {
                    ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
                    ProjectResource projectResource = new ProjectResource(projectControl);

                    // The factory takes the new branch name, and the same name is also placed in
                    // the input.
                    CreateBranch createBranch = factory.create(ref);

                    BranchInput input = new BranchInput();
                    input.ref = ref;
                    input.revision = revision;
                    return createBranch.apply(projectResource, input);
                }
            });
            // Re-reads the branch under the name Gerrit reports back rather than the caller's
            // input, so the returned Reference matches the ref actually created.
            return gitCallHandler.getRef(baseUrl, repository, branchInfo.ref);
        } catch (Exception e) {
            // Every failure, including refused permission, a conflict or a bad revision, is
            // reported as 404 with the original message.
            throw new AppException(
                    Response.Status.NOT_FOUND.getStatusCode(), "CreateBranchFault", e.getMessage(), null, null);
        }
    }

    public void deleteBranch(String baseUrl, final CurrentUser user, final String repository, final String ref) throws Exception {
        // Resolved first, outside the scope, to get the branch's full name; if lookup fails the
        // exception propagates unchanged and nothing is deleted.
        final Branch branch = gitCallHandler.getBranch(baseUrl, repository, ref);
        manager.callInScope(user, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
                ProjectResource projectResource = new ProjectResource(projectControl);

                // Gerrit parses the ref by its full decoded name, giving the BranchInfo that
                // carries the canDelete flag for this user.
                BranchInfo branchInfo = branchesCollection.parse(projectResource, IdString.fromDecoded(branch.getFullname())).getBranchInfo();

                // A null canDelete counts as refusal, so only an explicit true lets the delete
                // run; anything else is a 403.
                if (branchInfo != null && Boolean.TRUE.equals(branchInfo.canDelete)) {
                    BranchResource branchResource = new BranchResource(projectControl, branchInfo);
                    try {
                        // A conflict becomes a 400 with Gerrit's message; other exceptions from
                        // the delete propagate as thrown.
                        deleteBranch.apply(branchResource, null);
                    } catch (ResourceConflictException e) {
                        throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                "ResourceConflictException", e.getMessage(), null, null);
                    }
                } else {
                    throw new AppException(Response.Status.FORBIDDEN.getStatusCode(),
                            "CannotDeleteBranch", "Cannot delete branch " + ref, null, null);
                }
                return null;
            }
        });
    }

    public Tag createTag(final String baseUrl, final CurrentUser user, final String repository,
                            final String ref, final String revision, final String message,
                            final String notes) throws AppException {
        final CreateTag.Factory factory = manager.getScopedInstance(CreateTag.Factory.class);
        try {
            // The notes permission is checked before the tag is created, so a user who may not
            // write notes gets an error and no tag, rather than a tag with a missing note.
            if (!Strings.isNullOrEmpty(notes)) {
                RefControl notesRefControl = projectControlFactory.controlFor(new Project.NameKey(repository), user)
                        .controlForRef("refs/notes/tags");
                if (!notesRefControl.canUpdate()) {
                    // Thrown as RuntimeException so the catch below reports it as CreateTagFault
                    // with this message.
                    throw new RuntimeException(String.format("User [%s] not allowed to add notes", user.getUserName()));
                }
            }
            TagInfo tagInfo = manager.callInScope(user, new Callable<TagInfo>() {
                @Override
                public TagInfo call() throws Exception {
                    ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
                    ProjectResource projectResource = new ProjectResource(projectControl);

                    CreateTag createTag = factory.create(ref);
                    TagInput input = new TagInput();
                    input.ref = ref;
                    input.revision = revision;
                    input.message = message;
                    return createTag.apply(projectResource, input);
                }
            });
            if (!Strings.isNullOrEmpty(notes)) {
                // Commit notes as current user
                gitCallHandler.addNote(repository, revision, "refs/notes/tags", notes, user);
            }
            // The tag is read back under the name Gerrit reports, so the returned Tag matches the
            // stored ref.
            return gitCallHandler.getTag(baseUrl, repository, tagInfo.ref);
        } catch (Exception e) {
            throw new AppException(
                    Response.Status.NOT_FOUND.getStatusCode(), "CreateTagFault", e.getMessage(), null, null);
        }
    }

    /**
     * Checks delete permission for the ref exactly as given; deleteTag passes the tag's full name
     * so the check matches the stored ref.
     */
    public boolean canDelete(CurrentUser user, String repository, String ref) throws Exception {
        RefControl refControl = projectControlFactory.controlFor(new Project.NameKey(repository), user).controlForRef(ref);
        return refControl.canDelete();
    }

    public void deleteTag(String baseUrl, final CurrentUser user, final String repository, final String ref) throws AppException {
        try {
            // Resolving the tag first turns a short name into the full ref name used by the
            // permission check, the deletion and the event.
            final Tag tag = gitCallHandler.getTag(baseUrl, repository, ref);

            if (!canDelete(user, repository, tag.getFullName())) {
                throw new AppException(
                        Response.Status.NOT_FOUND.getStatusCode(), "DeleteTagFault",
                        String.format("User [%s] has no permissions to delete tag [%s]",
                                user.getUserName(), tag.getFullName())
                        , null, null);
            }

            // The deletion is done with JGit inside the user's scope; both the repository and the
            // Git wrapper are closed when the block ends.
            manager.callInScope(user, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try (Repository jgitRepository = gitCallHandler.getJgitRepository(repository);
                         Git git = new Git(jgitRepository)) {
                        // The old object id must be read before the delete, since afterwards the
                        // ref no longer exists; it becomes the old value of the event.
                        ObjectId oldId = jgitRepository.findRef(tag.getFullName()).getObjectId();
                        git.tagDelete().setTags(tag.getFullName()
                        ).call();
                        // A zero new id with type DELETE is how the fired event marks the ref as
                        // removed.
                        ReceiveCommand cmd = new ReceiveCommand(oldId, ObjectId.zeroId(), tag.getFullName(), ReceiveCommand.Type.DELETE);
                        refUpdated.fire(new Project.NameKey(repository), cmd, user.asIdentifiedUser().getAccount());
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any failure, including the permission refusal above, is rewrapped as a
            // DeleteTagFault with 404.
            throw new AppException(
                    Response.Status.NOT_FOUND.getStatusCode(), "DeleteTagFault", e.getMessage(), null, null);

        }
    }
}
