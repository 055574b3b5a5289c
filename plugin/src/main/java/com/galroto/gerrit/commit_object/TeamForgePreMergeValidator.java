/*
 * Blocks a Gerrit merge when the remote commit check rejects the commit being merged. onPreMerge
 * first applies TeamForgeValidationQualifier, then loads repository metadata and returns early
 * when that repository does not require an id on commits. Otherwise it reads the commit and sends
 * a PrivateApi.CommitSpecification to isValidCommit. A transport exception or a negative answer
 * parsed by ValidationMessageProvider becomes a MergeValidationException, with text from
 * ValidationFailureMessageComposer.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeAllowPushIfConnectionIsDown;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Branch;
import com.google.gerrit.reviewdb.client.PatchSet;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.git.CodeReviewCommit;
import com.google.gerrit.server.git.validators.MergeValidationException;
import com.google.gerrit.server.git.validators.MergeValidationListener;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class TeamForgePreMergeValidator implements MergeValidationListener {

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgePreMergeValidator.class);
    
    private final TeamForgeValidationQualifier tfQualifier;
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final PrivateApi privateApi;
    private final ValidationMessageProvider validationMessageProvider;
    private final ValidationFailureMessageComposer msgComposer;
    /**
     * Injected system id copied into every spec this class sends.
     */
    private final String externalSystemId;
    /**
     * When true, a connection failure during the check lets the merge through with a warning
     * instead of rejecting it.
     */
    private final Boolean allowPushWhenTfIsDown;
    
    @Inject
    TeamForgePreMergeValidator(TeamForgeValidationQualifier tfQualifier,
            TeamForgeExtendedRepositoryDataProvider repoDataProvider,
            PrivateApi privateApi,
            ValidationMessageProvider validationMessageProvider,
            ValidationFailureMessageComposer msgComposer,
            @TeamForgeExternalSystemId String externalSystemId,
            @TeamForgeAllowPushIfConnectionIsDown Boolean allowPushWhenTfIsDown) {
        this.tfQualifier = tfQualifier;
        this.repoDataProvider = repoDataProvider;
        this.privateApi = privateApi;
        this.validationMessageProvider = validationMessageProvider;
        this.msgComposer = msgComposer;
        this.externalSystemId = externalSystemId;
        this.allowPushWhenTfIsDown = allowPushWhenTfIsDown;
    }
    
    @Override
    public void onPreMerge(Repository repo, CodeReviewCommit commit, ProjectState destProject, Branch.NameKey destBranch, PatchSet.Id patchSetId,
            IdentifiedUser caller) throws MergeValidationException {

        // Same skip rules as the push-time validator, applied to the destination branch and
        // project.
        if (tfQualifier.skipValidation(destBranch.get(), destProject.getProject().getNameKey())) {
            return;
        }
        
        String repoName = destProject.getProject().getName();
        Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(repoName);
        // Missing metadata rejects the merge with the tf-down text regardless of
        // allowPushWhenTfIsDown. throwValidationException never returns, so the get() calls below
        // run only when data is present.
        if (!repoData.isPresent()) {
            throwValidationException(msgComposer.tfDown(commit.getId().getName()));
        }
        // Repositories whose metadata does not require an id on commits are merged without a
        // remote call.
        if (!repoData.get().getIdRequiredOnCommit()) {
            LOG.debug("Commit {} validation for repository {} skipped", commit.getId().getName(), repoName);
            return;
        }
        
        PrivateApi.CommitSpecification spec = getCommitSpec(commit, repoName, repoData.get().getDirectory(), repo, caller);
        Response<String> result = privateApi.isValidCommit(spec);
        // Exceptions are checked before the payload. Only a connection exception combined with
        // allowPushWhenTfIsDown is tolerated; any other exception rejects the merge with its
        // message.
        if (result.exception().isPresent()) {
            ExceptionWrapper exception = result.exception().get();
            if (allowPushWhenTfIsDown && exception.isConnectionException()) {
                LOG.warn(msgComposer.tfDownIgnore(spec.commitId));
                return;
            }
            throwValidationException(
                    msgComposer.failure(spec.author, spec.commitId, result.exception().get().get().getMessage()));
        }
        
        // A present error means the payload's first line was not true. A missing or empty payload
        // yields absent, so the merge proceeds.
        Optional<String> error = validationMessageProvider.get(result.payload());
        if (error.isPresent()) {
            throwValidationException(
                    msgComposer.failure(spec.author, spec.commitId, error.get()));
        }
    }
    
    /**
     * The author sent is the merging caller's user name, not the commit author, and the message is
     * sent as read, without the XML escaping used at push time. The SCM directory comes from
     * repository metadata.
     */
    private PrivateApi.CommitSpecification getCommitSpec(CodeReviewCommit commit,
            String repoName,
            String dir,
            Repository repo,
            IdentifiedUser caller) throws MergeValidationException {
        PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder();
        
        ObjectId id = commit.getId();
        // The commit is parsed from the repository to get its full message; try-with-resources
        // closes the RevWalk on both the success and the failure path.
        try (RevWalk rw = new RevWalk(repo)) {
            RevCommit commitData = rw.parseCommit(id);
            builder.setAuthor(caller.getUserName());
            builder.setCommitId(id.getName());
            builder.setComment(commitData.getFullMessage());
        } catch (IOException e) {
            // commit is unavailable
            throwValidationException(msgComposer.failureWithRepoFail(id.getName(), repoName, e.getMessage()));
        }
        
        builder.setScmDirectory(dir);
        builder.setSystemId(externalSystemId);
        
        return builder.build();
    }

    /**
     * Logs at error level and always throws, so callers use it as a terminating branch.
     */
    private void throwValidationException(String error) throws MergeValidationException {
        LOG.error(error);
        throw new MergeValidationException(error);
    }
}
