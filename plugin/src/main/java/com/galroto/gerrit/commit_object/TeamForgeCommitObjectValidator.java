/*
 * Validates a received commit at push time and records the pushed commits' SHA-1s per project.
 * validateCommitObject asks GerritCommitDescriptor for push details. It returns no messages when
 * either the push info or TeamForgeValidationQualifier says to skip. Otherwise it builds a
 * PrivateApi.CommitSpecification, wraps it with the push info, the project and the restricted-ref
 * flag, and hands it to TeamForgeCommitObjectHandler. The handler's messages become the result,
 * and afterwards the push's commits are added to GerritRepoValidateCache under the project name.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.transformers.CommitToSha1Transformer;
import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeCommitObjectValidator {
    
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeCommitObjectValidator.class);
    /**
     * Shared, stateless mapping from a RevCommit to its SHA-1 string; any null it yields is
     * filtered out before caching.
     */
    private static final Function<RevCommit, String> COMMIT_TO_SHA1_TRANSFORMER = new CommitToSha1Transformer();
    
    private final GerritCommitDescriptor descriptor;
    /**
     * Held as a Provider, so get() is resolved at each use and this singleton does not capture one
     * cache instance at construction.
     */
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final TeamForgeCommitObjectHandler validationHandler;
    private final TeamForgeValidationQualifier validationQualifier;
    
    @Inject
    TeamForgeCommitObjectValidator(GerritCommitDescriptor descriptor,
            Provider<GerritRepoValidateCache> validationsRepoCache,
            TeamForgeCommitObjectHandler validationHandler,
            TeamForgeValidationQualifier validationQualifier) {
        this.descriptor = descriptor;
        this.validationsRepoCache = validationsRepoCache;
        this.validationHandler = validationHandler;
        this.validationQualifier = validationQualifier;
    }
    
    /**
     * Returns an empty list when validation is skipped; otherwise the list is the handler's
     * messages. If a collaborator throws CommitValidationException, nothing is added to the cache.
     */
    public List<CommitValidationMessage> validateCommitObject(CommitReceivedEvent commitEvent)
            throws CommitValidationException {
        List<CommitValidationMessage> result = new ArrayList<>();
        
        GerritCommitInfo pushInfo = descriptor.getCommitInfo(commitEvent);

        // The push-level flag is checked first, then the ref and project rules; either one ends
        // the call before any logging or remote work.
        if (skipValidation(pushInfo, commitEvent)) {
            return result;
        }

        LOG.debug("Validation request project: {}, ref: {}, oldRev: {}, newRev: {}, currentCommit: {}",
                commitEvent.project.getName(), commitEvent.refName, commitEvent.command.getOldId().getName(),
                commitEvent.command.getNewId().getName(), commitEvent.commit.getName());
        LOG.debug("Jumbo push detected: {}", pushInfo.jumboPush);

        PrivateApi.CommitSpecification commitSpec = getCommitSpec(commitEvent);
        TeamForgeCommitObjectHandler.ValidationCommitSpecification tfCommitSpec = new TeamForgeCommitObjectHandler.ValidationCommitSpecification(
                commitSpec, pushInfo, commitEvent.project,
                GerritCommitInfo.checkIfRestrictedRef(commitEvent.command.getRefName()));
        // The remote check runs before caching, so commits reach the cache only after
        // validateCommit has returned, whatever messages it produced.
        TeamForgeCommitObjectHandler.OperationResponse response = validationHandler.validateCommit(tfCommitSpec);
        result = response.messages;
        
        // commits may be null, and then nothing is cached. Otherwise every non-null SHA-1 is
        // stored under the project name: for example, three pushed commits of project "a" add
        // three SHA-1s under "a".
        if (null != pushInfo.commits) {
            validationsRepoCache.get().addAll(commitEvent.project.getName(),
                    pushInfo.commits.stream()
                    .map(COMMIT_TO_SHA1_TRANSFORMER)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
            // The logged count is the list size before nulls are filtered, so it can exceed the
            // number actually added.
            LOG.debug("Following no of commits {} was added to validations cache", pushInfo.commits.size());
        }
        
        return result;
    }
    
    private boolean skipValidation(GerritCommitInfo pushInfo, CommitReceivedEvent commitEvent) {
        return pushInfo.skipValidation ||
                validationQualifier.skipValidation(commitEvent.refName, commitEvent.project.getNameKey());
    }
    
    /**
     * The full commit message is XML-escaped, the author is the pushing user's account name rather
     * than the commit's author identity, and the id is the commit SHA-1. No SCM directory or
     * system id is set here, unlike the pre-merge spec.
     */
    private PrivateApi.CommitSpecification getCommitSpec(CommitReceivedEvent commitEvent) {
        PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder();
        builder.setComment(XmlUtil.escape(commitEvent.commit.getFullMessage()));
        builder.setAuthor(commitEvent.user.getUserName());
        builder.setCommitId(commitEvent.commit.getName());
        
        return builder.build();
    }
}
