/*
 * Carries an HTTP status, an error code string, a user-facing message, and an optional developer
 * message and link through the REST layer as a checked exception. Callers either pass everything
 * to the five-argument constructor or build an empty instance and fill it through the setters.
 * AppExceptionMapper later reads the status, code and message to build the HTTP response. The
 * logMessage flag is changed only through its setter and tells the mapper whether to also log
 * toString() at info level.
 */
package com.galroto.gerrit.repository.browser.errorhandling;

import com.google.common.base.Strings;

public class AppException extends Exception {

    private static final long serialVersionUID = -8999932578270387647L;

    /**
     * HTTP status code handed unchanged to Response.status by the mapper; it stays 0 when the
     * no-argument constructor is used and setStatus is never called.
     */
    int status;
    /**
     * Usually one of the CODE_ constants below, though any string is accepted; the mapper puts it
     * into the error entity sent to the client.
     */
    String code;
    /**
     * Stored and exposed through getLink, but neither included in toString nor sent by the mapper.
     */
    String link;
    /**
     * Extra detail that appears only in toString output, never in the response body built by the
     * mapper.
     */
    String developerMessage;
    /**
     * False unless setLogMessage(true) is called; neither constructor sets it.
     */
    boolean logMessage;

    /**
     * Error code values; the mapper copies whichever one is set into the response entity, so
     * clients can match on these strings rather than on the message text.
     */
    public static final String CODE_NO_REPOSITORIES_FOUND                   = "NoRepositoriesFound";
    public static final String CODE_REPOSITORY_NOT_FOUND                    = "RepositoryNotFound";
    public static final String CODE_BRANCH_NOT_FOUND                        = "BranchNotFound";
    public static final String CODE_CANNOT_DELETE_BRANCH                    = "CannotDeleteBranch";
    public static final String CODE_TAG_NOT_FOUND                           = "TagNotFound";
    public static final String CODE_REF_NOT_FOUND                           = "RefNotFound";
    public static final String CODE_TREE_NOT_FOUND                          = "TreeNotFound";
    public static final String CODE_BLOB_NOT_FOUND                          = "BlobNotFound";
    public static final String CODE_PATH_NOT_FOUND                          = "PathNotFound";
    public static final String CODE_FILE_NOT_FOUND                          = "FileNotFound";
    public static final String CODE_CHANGE_NOT_FOUND                        = "ChangeNotFound";
    public static final String CODE_CHANGE_DELETE_NOT_PERMITTED             = "ChangeDeleteNotPermitted";
    public static final String CODE_CHANGE_EDIT_NOT_FOUND                   = "ChangeEditNotFound";
    public static final String CODE_CHANGE_EDIT_ALREADY_ON_LATEST           = "ChangeEditAlreadyOnLatestPatchset";
    public static final String CODE_CHANGE_EDIT_NOT_BASED_ON_PATCHSET       = "ChangeEditNotBasedOnPatchset";
    public static final String CODE_CHANGE_EDIT_ALREADY_EXISTS              = "ChangeEditAlreadyExists";
    public static final String CODE_INVALID_CHANGE_EDIT_UPDATE_PARAMETERS   = "InvalidChangeEditUpdateParameters";
    public static final String CODE_PATCH_SET_NOT_FOUND                     = "PatchSetNotFound";
    public static final String CODE_COMMENT_NOT_FOUND                       = "CommentNotFound";
    public static final String CODE_UNCHANGED_COMMIT_MESSAGE                = "UnchangedCommitMessage";
    public static final String CODE_REVIEWER_NOT_FOUND                      = "ReviewerNotFound";
    public static final String CODE_INVALID_REVIEWER                        = "InvalidReviewer";
    public static final String CODE_REBASE_NEEDED                           = "RebaseNeeded";
    public static final String CHANGE_NOT_REBASED                           = "ChangeNotRebased";
    public static final String CODE_TEAMFORGE_PROJECT_NOT_FOUND             = "TeamForgeProjectNotFound";
    public static final String CODE_REJECTED_BY_TEAMFORGE                   = "RejectedByTeamForge";
    public static final String CODE_PARENT_COMMIT_NOT_FOUND         		= "ParentCommitNotFound";
    public static final String CODE_INVALID_SHA         		            = "InvalidSha";
    public static final String CODE_INVALID_REFSPEC         		        = "InvalidRefspec";
    public static final String CODE_INVALID_LIMIT         		            = "InvalidLimit";
    public static final String CODE_INVALID_NUMERIC         		        = "InvalidNumeric";
    public static final String CODE_INVALID_STATUS                          = "InvalidStatus";
    public static final String CODE_CANNOT_DELETE_PATCH_SET         		= "CannotDeletePatchSet";
    public static final String CODE_NOT_YET_IMPLEMENTED         		    = "NotYetImplemented";
    public static final String CODE_INVALID_BOOLEAN                         = "InvalidBoolean";
    public static final String CODE_INVALID_REWRITE_REF                     = "InvalidRewriteRef";
    public static final String CODE_INVALID_QUERY_PARAMETER                 = "InvalidQueryParameter";
    public static final String CODE_INVALID_QUALITY_GATE_XML                = "InvalidQualityGateXml";
    public static final String CODE_CONFIG_ACCESS_ERROR                     = "AccessConfigError";
    public static final String CODE_TOPIC_CHANGE_NOT_PERMITTED              = "TopicChangeNotPermitted";
    public static final String CODE_NOTES_ALREADY_EXISTS              		= "NotesAlreadyExists";
    public static final String CODE_NOTES_NOT_FOUND                    		= "NotesNotFound";
    public static final String CODE_UNKNOWN_ARCHIVE_FORMAT                  = "UnknownArchiveFormat";
    public static final String CODE_UNSUPPORTED_ENCODING                    = "UnsupportedEncoding";
    public static final String CODE_DIFF_TOO_LARGE                          = "DiffTooLarge";

    /**
     * The message becomes the Exception's own message and is read back with getMessage; logMessage
     * keeps its default of false.
     */
    public AppException(int status, String code, String message, String developerMessage, String link) {
        super(message);
        this.status = status;
        this.code = code;
        this.developerMessage = developerMessage;
        this.link = link;
    }

    /**
     * Leaves status at 0 and every string field null, so status and code must be set through the
     * setters before the exception reaches the mapper, which passes status straight to
     * Response.status.
     */
    public AppException() { }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDeveloperMessage() {
        return developerMessage;
    }

    public void setDeveloperMessage(String developerMessage) {
        this.developerMessage = developerMessage;
    }

    public boolean isLogMessage() {
        return logMessage;
    }

    public void setLogMessage(boolean logMessage) {
        this.logMessage = logMessage;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        // Status and code are always written, even when code is null, in which case the text shows
        // "null". Message and developer message are appended only when non-empty. For example,
        // status 404, code RepositoryNotFound, message "no repo" and an empty developer message
        // give three lines: "status: 404", "code: RepositoryNotFound" and "message: no repo".
        StringBuilder sb = new StringBuilder("status: " + this.status + "\n" + "code: " + this.code);
        if (!Strings.isNullOrEmpty(this.getMessage())) {
            sb.append("\n" + "message: " + this.getMessage());
        }
        if (!Strings.isNullOrEmpty(developerMessage)) {
            sb.append("\n" + "developerMessage: " + this.developerMessage);
        }

        return sb.toString();
    }
}
