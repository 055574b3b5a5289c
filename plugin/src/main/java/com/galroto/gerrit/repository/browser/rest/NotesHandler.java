/*
 * Adds, deletes and reads git notes on a commit in a repository, leaving the note storage to
 * GitCallHandler. Writes first demand an identified user, then require update permission on the
 * given notes ref for that user before delegating; reads do no permission check here. Every
 * failure, including refused permission, comes back as an AppException with a 404 status and a
 * fault code naming the operation.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Note;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.RefControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.ws.rs.core.Response;

@Singleton
public class NotesHandler {
    private final ProjectControl.GenericFactory projectControlFactory;
    private final GitCallHandler gitCallHandler;

    @Inject
    NotesHandler(ProjectControl.GenericFactory projectControlFactory,
            GitCallHandler gitCallHandler) {
        this.projectControlFactory = projectControlFactory;
        this.gitCallHandler = gitCallHandler;
    }

    public Note addNote(String repoKey, String sha, String notesRef, String message, CurrentUser user) throws AppException {
        // The same fault code is used for the unidentified user error and for wrapped failures, so
        // callers see one code per operation.
        String fault = "AddNoteFault";
        checkIfUserIsIdentified(user, fault);
        try {
            ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repoKey), user);
            RefControl refControl = projectControl.controlForRef(notesRef);
            // Refusal is thrown as a RuntimeException so the catch below converts it into the
            // operation's AppException with this message.
            if (!refControl.canUpdate()) {
                throw new RuntimeException(String.format("User [%s] not allowed to add notes", user.getUserName()));
            }
            // Returns the Note that GitCallHandler builds for the written note.
            return gitCallHandler.addNote(repoKey, sha, notesRef, message, user);
        } catch (Exception e) {
            throw getAppException(fault, e);
        }
    }

    public void deleteNote(String repoKey, String sha, String notesRef, CurrentUser user) throws AppException {
        String fault = "DeleteNoteFault";
        checkIfUserIsIdentified(user, fault);
        try {
            ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repoKey), user);
            RefControl refControl = projectControl.controlForRef(notesRef);
            if (!refControl.canUpdate()) {
                throw new RuntimeException(String.format("User [%s] not allowed to delete notes", user.getUserName()));
            }
            gitCallHandler.deleteNote(repoKey, sha, notesRef, user);
        } catch (Exception e) {
            throw getAppException(fault, e);
        }
    }

    public Note getNote(String repoKey, String sha, String notesRef) throws  AppException {
        try {
            return gitCallHandler.getNote(repoKey, sha, notesRef);
        } catch (Exception e) {
            throw getAppException("GetNoteFault", e);
        }
    }

    /**
     * The operation argument receives the fault code, so the message reads, for example,
     * "Unidentified user is not allowed to perform AddNoteFault operation".
     */
    private void checkIfUserIsIdentified(CurrentUser user, String operation) throws AppException {
        if (!user.isIdentifiedUser()) {
            throw new AppException(
                    Response.Status.NOT_FOUND.getStatusCode(), operation,
                    String.format("Unidentified user is not allowed to perform %s operation", operation),
                    null, null);
        }
    }

    /**
     * Only the message of the failure is kept; all failures map to 404 regardless of cause.
     */
    private AppException getAppException(String fault, Exception e) {
        return new AppException(
                Response.Status.NOT_FOUND.getStatusCode(), fault,
                e.getMessage(), null, null);
    }
}
