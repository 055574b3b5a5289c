/*
 * Checks commits against TeamForge and creates TeamForge commit objects for them, using the
 * repository directory looked up per project. Both paths start with that metadata lookup. A
 * missing record or an empty directory is treated like TeamForge being down, which either rejects
 * the commit or lets it through with a warning, depending on the allow-push flag. Validation
 * failures invalidate the cached validation result and come out as CommitValidationException, with
 * one retry under the integration user for a "Permission Denied" error on a restricted ref.
 * Creation sends the commits last-first and records each success in the update cache. On a
 * connection failure it parks the unprocessed remainder in the cached queue; otherwise it passes
 * that queue to the flusher with itself as creator.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeAllowPushIfConnectionIsDown;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for handling TeamForge commit objects creation and validation.
 */
@Singleton
public class TeamForgeCommitObjectHandler implements TeamForgeCommitObjectsQueueFlusher.CommitCreator {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeCommitObjectHandler.class);
    /**
     * Results that getRepositoryDataForValidation turns into a thrown rejection; the lookup yields
     * TF_DOWN whenever the allow-push flag is off.
     */
    private static final Set<OperationResult> validationFailure = EnumSet.of(OperationResult.NOT_VALID, OperationResult.TF_DOWN);
    /**
     * Results that still get the jumbo-push warning appended in handleValidationResult.
     */
    private static final Set<OperationResult> validationSuccess = EnumSet.of(OperationResult.VALID, OperationResult.IGNORE_TF_DOWN);
    /**
     * Messages for createCommit's repository lookup: both methods return the same text, so the
     * allow-push flag changes only the result code, not the wording.
     */
    private static final MessageProviderWhenTfConnectionIsDown commitCreationRepoMessages = new MessageProviderWhenTfConnectionIsDown() {
        @Override
        public String getMessageForTfDownWhenAllowPushIsTrue() {
            return getMessageForTfConnectionDown();
        }

        @Override
        public String getMessageForTfConnectionDown() {
            return "TeamForge connection is down. Commit object(s) will be created when connection is up.";
        }
    };

    /**
     * The caches and the queue are held as Providers and fetched with get() at each use rather
     * than once at construction.
     */
    private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final PrivateApi privateApi;
    private final Provider<TeamForgeCommitObjectsCachedQueue> commitsQueue;
    private final TeamForgeCommitObjectsQueueFlusher queueFlusher;
    private final TeamForgeExtendedRepositoryDataProvider provider;
    private final ValidationMessageProvider validationMessageProvider;
    private final ValidationFailureMessageComposer msgComposer;
    /**
     * Picks IGNORE_TF_DOWN (continue with a warning) over TF_DOWN when TeamForge can't be reached
     * or repository data is missing.
     */
    private final Boolean allowPushWhenTfIsDown;
    private final Integer jumboPushThreshold;
    /**
     * Author put on retried commits; a commit already authored by this user is not retried, which
     * caps each retry chain at one extra attempt.
     */
    private final String integrationUser;
    private final String externalSystemId;

    @Inject
    TeamForgeCommitObjectHandler(PrivateApi privateApi, Provider<GerritRepoRefsUpdateCache> updatesRepoCache,
                                 Provider<GerritRepoValidateCache> validationsRepoCache,
                                 Provider<TeamForgeCommitObjectsCachedQueue> commitsQueue,
                                 TeamForgeCommitObjectsQueueFlusher queueFlusher,
                                 TeamForgeExtendedRepositoryDataProvider provider,
                                 ValidationMessageProvider validationMessageProvider,
                                 ValidationFailureMessageComposer msgComposer,
                                 @TeamForgeAllowPushIfConnectionIsDown Boolean allowPushWhenTfIsDown,
                                 @TeamForgeJumboPushThreshold Integer jumboPushThreshold,
                                 @TeamForgeExternalSystemId String externalSystemId,
                                 @TeamForgeIntegrationUser String integrationUser) {
        this.privateApi = privateApi;
        this.updatesRepoCache = updatesRepoCache;
        this.validationsRepoCache = validationsRepoCache;
        this.commitsQueue = commitsQueue;
        this.queueFlusher = queueFlusher;
        this.provider = provider;
        this.validationMessageProvider = validationMessageProvider;
        this.msgComposer = msgComposer;
        this.allowPushWhenTfIsDown = allowPushWhenTfIsDown;
        this.jumboPushThreshold = jumboPushThreshold;
        this.externalSystemId = externalSystemId;
        this.integrationUser = integrationUser;
    }

    /**
     * Returns normally only with a VALID or IGNORE_TF_DOWN result; missing repository data with
     * allow-push off, and any rejected validation, surface as CommitValidationException.
     */
    public OperationResponse validateCommit(ValidationCommitSpecification commitSpec)
            throws CommitValidationException {
        RepoDataWithOperationResponse response = getRepositoryDataForValidation(commitSpec.project, commitSpec.tfCommit.commitId);
        if (!OperationResult.VALID.equals(response.operationResponse.result)) {
            // Repository data is missing but pushing is allowed: the TeamForge call is skipped and
            // only the jumbo warning is added when it applies.
            if (OperationResult.IGNORE_TF_DOWN.equals(response.operationResponse.result)) {
                return handleValidationResult(commitSpec, response.operationResponse);
            }

            return response.operationResponse;
        }

        // The result is VALID here, so repoDirectory is present and get() cannot fail.
        PrivateApi.CommitSpecification tfCommit = updateCommitSpecWithRepoData(commitSpec.tfCommit, response.repoDirectory.get());
        return validateAndCheckResponse(commitSpec, tfCommit);
    }

    /**
     * Creates one TeamForge commit object per entry of commitSpec.tfCommits. Returns the lookup
     * response when the lookup is not VALID, NOT_VALID with an error message when any commit still
     * failed after a possible retry, and otherwise VALID with no messages; an empty commit list
     * skips the loop, flushes the queue and returns VALID.
     */
    @Override
    public OperationResponse createCommit(UpdateCommitSpecification commitSpec) {
        RepoDataWithOperationResponse response = getRepositoryData(new Project(Project.NameKey.parse(commitSpec.project)),
                commitCreationRepoMessages);
        // When the lookup result is one the flusher queues, the whole spec is deferred untouched
        // and nothing is sent to TeamForge.
        if (TeamForgeCommitObjectsQueueFlusher.ADD_TO_QUEUE.contains(response.operationResponse.result)) {
            this.commitsQueue.get().addToCache(commitSpec);
            return response.operationResponse;
        }

        if (!OperationResult.VALID.equals(response.operationResponse.result)) {
            return response.operationResponse;
        }

        boolean tfIsDown = false;
        int noOfCommitsFailed = 0;
        // Lists.reverse gives a reversed view, so for [a, b, c] the calls go to c, then b, then a.
        List<PrivateApi.CommitSpecification> reversed = Lists.reverse(commitSpec.tfCommits);
        PeekingIterator<PrivateApi.CommitSpecification> commitsIt =
                Iterators.peekingIterator(reversed.iterator());
        while (commitsIt.hasNext()) {
            // peek, not next, keeps the current commit inside the iterator, so the remainder
            // drained in the queueing branch still starts with the commit that just failed.
            PrivateApi.CommitSpecification tfCommit = commitsIt.peek();
            PrivateApi.CommitSpecification repoTfCommit = updateCommitSpecWithRepoData(tfCommit, response.repoDirectory.get());
            Response<String> tfResponse = privateApi.createCommit(repoTfCommit);
            OperationResult result = handleCreationResult(tfResponse, tfCommit.commitId);
            if (OperationResult.VALID.equals(result)) {
                // A success records the commit id as updated and drops any cached validation
                // result for it.
                updateCaches(commitSpec.project, tfCommit);
            } else if (TeamForgeCommitObjectsQueueFlusher.ADD_TO_QUEUE.contains(result)) {
                // For [a, b, c], processed as c, b, a, a queueable failure on b queues a new spec
                // holding [b, a] with the same project and retry flag.
                UpdateCommitSpecification newCommitSpec = appendWithNewCommitsList(commitSpec, Lists.newArrayList(commitsIt));
                this.commitsQueue.get().addToCache(newCommitSpec);
                // Ends the loop and suppresses the final flush, since TeamForge was just found
                // unreachable.
                tfIsDown = true;
                break;
            } else if (OperationResult.NOT_VALID.equals(result)) {
                if (shouldRetryWithIntegrationUser(commitSpec, repoTfCommit)) {
                    PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder(repoTfCommit);
                    builder.setAuthor(integrationUser);
                    UpdateCommitSpecification newCommitSpec = appendWithNewCommitsList(commitSpec,
                            Lists.newArrayList(builder.build()));
                    // The retry recurses into createCommit with a one-commit spec, and that call
                    // repeats the lookup, may queue the commit and flushes on its own. Its author
                    // is the integration user, so it cannot retry again; only a NOT_VALID outcome
                    // is counted as a failure here.
                    OperationResponse retryResponse = createCommit(newCommitSpec);
                    if (OperationResult.NOT_VALID.equals(retryResponse.result)) {
                        noOfCommitsFailed++;
                    }
                } else {
                    noOfCommitsFailed++;
                }
            }

            // Every branch except the queueing one reaches this advance; a result that matches
            // none of the three branches is skipped without being counted.
            commitsIt.next();
        }

        if (!tfIsDown) {
            // Passes the cached queue to the flusher with this handler as the CommitCreator.
            flushQueue();
        }

        if (noOfCommitsFailed > 0) {
            // Two failures, for example, give "TeamForge commit creation failed for 2 number of
            // commits", returned as a single error-level message.
            String message = String.format("TeamForge commit creation failed for %d number of commits", noOfCommitsFailed);
            LOG.debug(message);
            return new OperationResponse(OperationResult.NOT_VALID, wrapMessage(message, true));
        }

        return new OperationResponse(OperationResult.VALID, new ArrayList<CommitValidationMessage>());
    }

    /**
     * Runs the same flush that createCommit performs after a run in which TeamForge stayed
     * reachable.
     */
    public void flushQueue() {
        this.queueFlusher.flush(this.commitsQueue.get(), this);
    }

    /**
     * Asks TeamForge whether the commit is valid. The retry flag is false when the author is
     * already the integration user, so a retried validation cannot retry again; successful results
     * then get the jumbo warning.
     */
    private OperationResponse validateAndCheckResponse(ValidationCommitSpecification commitSpec,
                                                       PrivateApi.CommitSpecification tfCommit)
            throws CommitValidationException {
        Response<String> tfResponse = privateApi.isValidCommit(tfCommit);
        OperationResponse validationResponse =
                handleValidationError(commitSpec, tfCommit, tfResponse, !this.integrationUser.equals(tfCommit.author));
        validationResponse = handleValidationResult(commitSpec, validationResponse);
        return validationResponse;
    }

    /**
     * Both caches are keyed by project name and commit id.
     */
    private void updateCaches(String projectName, PrivateApi.CommitSpecification tfCommit) {
        this.updatesRepoCache.get().add(projectName, tfCommit.commitId);
        this.validationsRepoCache.get().invalidate(projectName, tfCommit.commitId);
    }

    /**
     * Keeps the project and the retry flag and replaces only the commit list.
     */
    private UpdateCommitSpecification appendWithNewCommitsList(UpdateCommitSpecification commitSpec,
                                                               ArrayList<PrivateApi.CommitSpecification> tfCommits) {
        return new UpdateCommitSpecification(tfCommits, commitSpec.project,
                commitSpec.retryWithIntegrationUser);
    }

    private boolean shouldRetryWithIntegrationUser(UpdateCommitSpecification commitSpec,
                                                   PrivateApi.CommitSpecification tfCommit) {
        return commitSpec.retryWithIntegrationUser && !this.integrationUser.equals(tfCommit.author);
    }

    /**
     * Builds a new spec from the given one with the external system id and the repository
     * directory set.
     */
    private PrivateApi.CommitSpecification updateCommitSpecWithRepoData(PrivateApi.CommitSpecification commitSpec,
                                                                        String repoDirectory) {
        PrivateApi.CommitSpecification.Builder tfBuilder = new PrivateApi.CommitSpecification.Builder(commitSpec);
        tfBuilder.setSystemId(this.externalSystemId).setScmDirectory(repoDirectory);
        return tfBuilder.build();
    }

    /**
     * Supplies commit-specific down messages from the composer. A TF_DOWN result is thrown here as
     * a rejection carrying that message, so callers see only VALID or IGNORE_TF_DOWN.
     */
    private RepoDataWithOperationResponse getRepositoryDataForValidation(final Project project, final String commitId)
            throws CommitValidationException {
        MessageProviderWhenTfConnectionIsDown messageProvider = new MessageProviderWhenTfConnectionIsDown() {
            @Override
            public String getMessageForTfDownWhenAllowPushIsTrue() {
                return msgComposer.tfDownIgnore(commitId);
            }

            @Override
            public String getMessageForTfConnectionDown() {
                return msgComposer.tfDown(commitId);
            }
        };
        RepoDataWithOperationResponse result = getRepositoryData(project, messageProvider);
        if (validationFailure.contains(result.operationResponse.result)) {
            throw new CommitValidationException("Rejected by TeamForge", result.operationResponse.messages);
        }

        return result;
    }

    private RepoDataWithOperationResponse getRepositoryData(Project project,
                                                            MessageProviderWhenTfConnectionIsDown messageProvider) {
        // A project with no metadata, or with metadata whose directory is null or empty, is
        // reported the same way as an unreachable TeamForge.
        Optional<TeamForgeRepoMetaData> repoMetaData = this.provider.get(project.getName());
        List<CommitValidationMessage> messages = new ArrayList<>();
        if (!repoMetaData.isPresent() || Strings.isNullOrEmpty(repoMetaData.get().getDirectory())) {
            String error = String.format("Getting repository %s data failed", project.getName());
            LOG.debug(error);
            String warning = this.allowPushWhenTfIsDown ? messageProvider.getMessageForTfDownWhenAllowPushIsTrue() :
                    messageProvider.getMessageForTfConnectionDown();
            LOG.debug(warning);
            messages.addAll(wrapMessage(warning, false));
            // With allow-push true this gives IGNORE_TF_DOWN plus a warning-level message; with
            // false, TF_DOWN plus the connection-down text.
            OperationResult result = this.allowPushWhenTfIsDown ? OperationResult.IGNORE_TF_DOWN : OperationResult.TF_DOWN;
            return new RepoDataWithOperationResponse(Optional.<String>absent(),
                    new OperationResponse(result, messages));
        }

        // On success the response carries the directory and an empty message list.
        return new RepoDataWithOperationResponse(Optional.of(repoMetaData.get().getDirectory()),
                new OperationResponse(OperationResult.VALID, messages));
    }

    private OperationResponse handleValidationResult(ValidationCommitSpecification commitSpec,
                                                     OperationResponse response) {
        if (validationSuccess.contains(response.result) && commitSpec.pushInfo.jumboPush) {
            // Copies first, because lists from wrapMessage come from Arrays.asList and are
            // fixed-size, so addAll on them would throw UnsupportedOperationException.
            List<CommitValidationMessage> messages = Lists.newArrayList(response.messages);
            messages.addAll(wrapMessage(GerritCommitInfo.getJumboPushWarningString(this.jumboPushThreshold), false));
            return new OperationResponse(response.result, messages);
        }

        return response;
    }

    /**
     * Turns TeamForge's answer into VALID, IGNORE_TF_DOWN or a thrown rejection. The error text
     * comes either from the payload, as read by validationMessageProvider, or from the exception;
     * both follow the same retry rule and both invalidate the cached validation result before
     * throwing.
     */
    private OperationResponse handleValidationError(ValidationCommitSpecification commitSpec,
                                                    PrivateApi.CommitSpecification tfCommit,
                                                    Response<String> validationResult,
                                                    boolean retryWithIntegrationUser)
            throws CommitValidationException {
        if (!validationResult.exception().isPresent()) {
            Optional<String> errorInResult = this.validationMessageProvider.get(validationResult.payload());
            if (errorInResult.isPresent()) {
                if (shouldRetryWithIntegrationUser(retryWithIntegrationUser, commitSpec.isRestrictedRef, errorInResult.get())) {
                    return retryValidation(commitSpec, tfCommit, errorInResult.get());
                }

                // Names the author as "integration user" when that user made the failing attempt,
                // otherwise by the author value itself.
                String error = this.msgComposer.failure(this.integrationUser.equals(tfCommit.author) ? "integration user" : tfCommit.author,
                        commitSpec.tfCommit.commitId, errorInResult.get());
                LOG.debug(error);
                this.validationsRepoCache.get().invalidate(commitSpec.project.getName(), commitSpec.tfCommit.commitId);
                throw wrapException(error);
            } else {
                return new OperationResponse(OperationResult.VALID, new ArrayList<CommitValidationMessage>());
            }
        }

        // Without a payload error, the exception's message becomes the error text.
        String errorDescription = validationResult.exception().get().get().getMessage();
        if (shouldRetryWithIntegrationUser(retryWithIntegrationUser, commitSpec.isRestrictedRef, errorDescription)) {
            return retryValidation(commitSpec, tfCommit, errorDescription);
        }

        String error = this.msgComposer.failure(this.integrationUser.equals(tfCommit.author) ? "integration user" : tfCommit.author,
                commitSpec.tfCommit.commitId, errorDescription);
        LOG.debug(error);
        // Only a connection exception can be waived; any other exception rejects the commit even
        // with allow-push on. The composed failure text is logged here but not returned.
        if (validationResult.exception().get().isConnectionException() && this.allowPushWhenTfIsDown) {
            String warning = this.msgComposer.tfDownIgnore(commitSpec.tfCommit.commitId);
            LOG.debug(warning);
            return new OperationResponse(OperationResult.IGNORE_TF_DOWN, wrapMessage(warning, false));
        }

        this.validationsRepoCache.get().invalidate(commitSpec.project.getName(), commitSpec.tfCommit.commitId);
        throw wrapException(error);
    }

    /**
     * Revalidates the same commit with the integration user as author. If that also fails, the
     * rejection lists a retry-specific error first, followed by the messages of the failed retry.
     */
    private OperationResponse retryValidation(ValidationCommitSpecification commitSpec,
                                              PrivateApi.CommitSpecification tfCommit,
                                              String errorDescription)
            throws CommitValidationException {
        PrivateApi.CommitSpecification.Builder updatedAuthor = new PrivateApi.CommitSpecification.Builder(tfCommit)
                .setAuthor(this.integrationUser);
        LOG.debug("Validation of {} commit for user {} failed with error {} retrying with integration user",
                tfCommit.commitId, tfCommit.author, errorDescription);
        try {
            return validateAndCheckResponse(commitSpec, updatedAuthor.build());
        } catch (CommitValidationException e) {
            String retryError = this.msgComposer.failureWithRetry(tfCommit.author, commitSpec.tfCommit.commitId,
                    errorDescription);
            throw wrapException(retryError, e.getMessages());
        }
    }

    private boolean shouldRetryWithIntegrationUser(boolean retryWithIntegrationUser, boolean isRestrictedRef,
                                                   String error) {
        // Only an exact, case-sensitive "Permission Denied" on a restricted ref triggers a retry;
        // "permission denied", or a denial on an unrestricted ref, is rejected at once.
        return retryWithIntegrationUser && isRestrictedRef && "Permission Denied".equals(error);
    }

    /**
     * Maps a creation response to a result. No exception gives VALID, a connection exception gives
     * IGNORE_TF_DOWN or TF_DOWN according to the allow-push flag, and any other exception gives
     * NOT_VALID.
     */
    private OperationResult handleCreationResult(Response<String> response, String revision) {
        if (!response.exception().isPresent()) {
            LOG.debug("TeamForge Commit Object was created {} with message {}", revision,
                    response.payload().or("no message returned"));
            return OperationResult.VALID;
        }

        String error = String.format("Exception was thrown while TeamForge Commit Object %s creation attempt was performed",
                revision);
        LOG.debug(error, response.exception().get().get());
        if (response.exception().get().isConnectionException()) {
            if (this.allowPushWhenTfIsDown) {
                return OperationResult.IGNORE_TF_DOWN;
            }

            return OperationResult.TF_DOWN;
        }

        return OperationResult.NOT_VALID;
    }

    /**
     * The retry error comes first as an error-level message, followed by the messages of the inner
     * rejection.
     */
    private CommitValidationException wrapException(String retryError, List<CommitValidationMessage> messages) {
        List<CommitValidationMessage> errors = new ArrayList<>();
        errors.add(new CommitValidationMessage(retryError, true));
        errors.addAll(messages);
        return new CommitValidationException("Rejected by TeamForge", errors);
    }

    private CommitValidationException wrapException(String message) {
        return new CommitValidationException("Rejected by TeamForge", wrapMessage(message, true));
    }

    /**
     * Returns a fixed-size single-element list.
     */
    private List<CommitValidationMessage> wrapMessage(String message, boolean isError) {
        return Arrays.asList(new CommitValidationMessage(message, isError));
    }

    /**
     * VALID and IGNORE_TF_DOWN count as success and NOT_VALID and TF_DOWN as failure, per the two
     * sets at the top.
     */
    public static enum OperationResult {
        VALID,
        NOT_VALID,
        TF_DOWN,
        IGNORE_TF_DOWN;
    }

    public static class OperationResponse {
        public final List<CommitValidationMessage> messages;
        public final OperationResult result;

        OperationResponse(OperationResult result, List<CommitValidationMessage> messages) {
            this.result = result;
            this.messages = messages;
        }
    }

    /**
     * Input for validateCommit: isRestrictedRef gates the integration-user retry and
     * pushInfo.jumboPush gates the jumbo warning.
     */
    public static class ValidationCommitSpecification {
        public final PrivateApi.CommitSpecification tfCommit;
        public final GerritCommitInfo pushInfo;
        public final Project project;
        public final boolean isRestrictedRef;

        ValidationCommitSpecification(PrivateApi.CommitSpecification tfCommit, GerritCommitInfo pushInfo,
                                      Project project, boolean isRestrictedRef) {
            this.tfCommit = tfCommit;
            this.pushInfo = pushInfo;
            this.project = project;
            this.isRestrictedRef = isRestrictedRef;
        }
    }

    /**
     * Input for createCommit, and also the object that addToCache stores when creation is
     * deferred.
     */
    public static class UpdateCommitSpecification implements Serializable {
        private static final long serialVersionUID = 3207665205647819640L;
        public final ArrayList<PrivateApi.CommitSpecification> tfCommits;
        public final String project;
        public final boolean retryWithIntegrationUser;

        public UpdateCommitSpecification(ArrayList<PrivateApi.CommitSpecification> tfCommits, String project,
                                         boolean retryWithIntegrationUser) {
            this.tfCommits = tfCommits;
            this.project = project;
            this.retryWithIntegrationUser = retryWithIntegrationUser;
        }
    }

    /**
     * Pairs the lookup outcome with the directory, which is present only when the result is VALID.
     */
    private static class RepoDataWithOperationResponse {
        public final Optional<String> repoDirectory;
        public final OperationResponse operationResponse;

        RepoDataWithOperationResponse(Optional<String> repoDirectory, OperationResponse operationResponse) {
            this.repoDirectory = repoDirectory;
            this.operationResponse = operationResponse;
        }
    }

    /**
     * Supplies the warning text for a failed repository lookup; the allow-push flag decides which
     * method is called.
     */
    private interface MessageProviderWhenTfConnectionIsDown {
        String getMessageForTfConnectionDown();

        String getMessageForTfDownWhenAllowPushIsTrue();
    }
}
