/*
 * Builds the human-readable texts that the validators log or throw, each by filling one fixed
 * template with String.format.
 */
package com.galroto.gerrit.commit_object;

import com.google.inject.Singleton;

@Singleton
class ValidationFailureMessageComposer {
    /**
     * Package-visible constant that none of the formatting methods below use.
     */
    static final String REJECTED_BY_TEAM_FORGE = "Rejected by TeamForge";
    
    private static final String FAILURE_DESCRIPTION = "TeamForge commit validation failed for user %s for commit: %s with message: %s";
    private static final String RETRY_DESCRIPTION = "TeamForge commit validation failed for user %s for commit: %s with message: %s "
            + "Validation is going to be retried with integration user.";
    private static final String VALIDATION_TF_DOWN = "TeamForge connection is down. Commit: %s cannot be validated.";
    private static final String VALIDATION_IGNORE_TF_DOWN = "TeamForge connection is down. Commit: %s will not be validated by TeamForge";
    private static final String VALIDATION_FAILURE_READ_REPO_FAILED = "Reading commit %s from repository %s failed with message: %s - commit cannot be validated.";
    
    /**
     * Text for the tolerated case where the remote is unreachable and the commit passes unchecked;
     * the pre-merge validator logs it as a warning.
     */
    String tfDownIgnore(String commitId) {
        return String.format(VALIDATION_IGNORE_TF_DOWN, commitId);
    }
    
    /**
     * Text for rejecting a commit because the remote cannot be reached.
     */
    String tfDown(String commitId) {
        return String.format(VALIDATION_TF_DOWN, commitId);
    }

    /**
     * Arguments fill the template in the order user, commit, reason; String.format prints a null
     * reason as the word null.
     */
    String failure(String user, String commitId, String reason) {
        return String.format(FAILURE_DESCRIPTION, user, commitId, reason);
    }
    
    /**
     * Used when the commit cannot be read from the repository; the argument order is commit,
     * repository, reason.
     */
    String failureWithRepoFail(String commitId, String repoName, String reason) {
        return String.format(VALIDATION_FAILURE_READ_REPO_FAILED, commitId, repoName, reason);
    }
    
    /**
     * Same arguments as failure, with a sentence appended saying validation will be retried with
     * the integration user.
     */
    String failureWithRetry(String user, String commitId, String reason) {
        return String.format(RETRY_DESCRIPTION, user, commitId, reason);
    }
}
