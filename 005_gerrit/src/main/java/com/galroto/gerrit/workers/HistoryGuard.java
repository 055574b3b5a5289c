/*
 * Preserves Git history on Gerrit ref events and polices pushes to the refs that hold that
 * history. When protection is enabled for a project, protect handles a non-fast-forward update or
 * a delete of an existing, non-backup, non-magic ref: it force-writes a backup ref under
 * refs/rewrite/ or refs/delete/ pointing at the old commit, then audits, posts a
 * HistoryProtectionEvent and emails. validateForProtection rejects pushes to backup refs unless
 * the push is a deletion that HpRefsDeletionValidator approves. An approved deletion is audited,
 * posted and emailed without writing anything. OperationSpecification builds the event and the
 * backup ref name once, and audit, dispatch and email all read from it.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.HistoryGuardEmailSender;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.converters.UsernameToIdentifiedUserConverter;
import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.galroto.gerrit.events.HistoryProtectionEvent;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.providers.RefUpdateToOperationTypeConverter;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditService;
import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.common.errors.EmailException;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.reviewdb.client.Branch;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.gerrit.server.git.validators.ValidationMessage;
import com.google.gerrit.server.util.MagicBranch;
import com.google.gerrit.server.validators.ValidationException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice singleton whose fields are all final injected collaborators, so calls share no mutable
 * state beyond what those collaborators hold.
 */
@Singleton
public class HistoryGuard {

    private static final Logger LOG = LoggerFactory.getLogger(HistoryGuard.class);

    /**
     * Prefix for backups of non-fast-forward updates; isBackupRef and getParams both compare
     * against it.
     */
    public static final String R_REWRITE = "refs/rewrite/";
    /**
     * Prefix for backups of deleted refs; isBackupRef treats refs under it as backups.
     */
    public static final String R_DELETED = "refs/delete/";
    /**
     * Fourteen digits, from year down to seconds, so backup names of one branch sort by creation
     * time.
     */
    public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    private static final String REJECTED_BY_HP = "Rejected by History Protection plugin";

    /**
     * Only these two command types are ever backed up; creates and fast-forward updates lose no
     * commits.
     */
    private static final Set<ReceiveCommand.Type> protectedEventTypes =
            EnumSet.of(ReceiveCommand.Type.UPDATE_NONFASTFORWARD, ReceiveCommand.Type.DELETE);

    /**
     * The pattern is not anchored, so replaceAll in getRefName strips every occurrence of
     * refs/heads/, and refs outside it pass through unchanged.
     */
    private static final Pattern BRANCH_NAME_PREFIX_PATTERN = Pattern.compile("refs/heads/");

    private static final String SEPARATOR = "-";

    private final TeamForgeScmAdapterParametersCache cache;

    private final Provider<Date> dateProvider;

    private final DynamicItem<EventDispatcher> eventDispatcher;

    private final GitRepositoryProvider repoProvider;

    private final RefsMetaProvider refsMetaProvider;

    private final Provider<HistoryGuardEmailSender> historyGuardEmailSenderProvider;

    private final AuditService auditService;

    private final UsernameToIdentifiedUserConverter toIdentifiedUser;

    private final RefUpdateToOperationTypeConverter toOperationType;

    private final HpRefsDeletionValidator hpRefsDeletionValidator;

    /**
     * Builds a new branch name suffix including timestamp and username.
     *
     * @param branchName already resolved branch name
     * @return build suffix
     */
    public static String getNewBranchNameSuffix(String timestamp, String newRev, String userName, String branchName) {
        // Result is timestamp-branch-newRev-user; with timestamp T, branch main, new revision N
        // and user user1 it is T-main-N-user1.
        StringBuilder sufix = new StringBuilder(timestamp);
        sufix.append(SEPARATOR).append(branchName).append(SEPARATOR);

        // A deleted ref carries the zero id as its new revision, so nothing is appended and the
        // result keeps two adjacent dashes, e.g. T-main--user1.
        if (!Strings.isNullOrEmpty(newRev) && !ObjectId.zeroId().getName().equals(newRev)) {
            sufix.append(newRev);
        }
        sufix.append(SEPARATOR).append(userName);
        return sufix.toString();
    }

    /**
     * Matches on prefix only, so any ref under either backup namespace counts, whatever follows.
     */
    public static boolean isBackupRef(String refName) {
        return refName.startsWith(HistoryGuard.R_DELETED) || refName.startsWith(HistoryGuard.R_REWRITE);
    }

    /**
     * Only stores its collaborators; no repository, cache or provider is read until an event
     * arrives.
     */
    @Inject
    HistoryGuard(final TeamForgeScmAdapterParametersCache cache, final Provider<Date> dateProvider, final DynamicItem<EventDispatcher> eventDispatcher,
                 final GitRepositoryProvider repoProvider, final RefsMetaProvider refsMetaProvider,
                 final Provider<HistoryGuardEmailSender> historyGuardEmailSenderProvider, final AuditService auditService,
                 final UsernameToIdentifiedUserConverter toIdentifiedUser, final RefUpdateToOperationTypeConverter toOperationType,
                 final HpRefsDeletionValidator hpRefsDeletionValidator) {

        this.cache = cache;
        this.dateProvider = dateProvider;
        this.repoProvider = repoProvider;
        this.refsMetaProvider = refsMetaProvider;
        this.historyGuardEmailSenderProvider = historyGuardEmailSenderProvider;
        this.auditService = auditService;

        this.eventDispatcher = eventDispatcher;
        this.toIdentifiedUser = toIdentifiedUser;
        this.toOperationType = toOperationType;
        this.hpRefsDeletionValidator = hpRefsDeletionValidator;
    }

    /**
     * Runs its steps in order and returns quietly at the first one that fails: protection check,
     * repository lookup, operation type, protection filter, parse of the old commit, then backup.
     */
    public void protect(final RefUpdatedEvent event) {
        final RefUpdateAttribute refUpdateAttribute = event.refUpdate.get();
        if (!isProtectionEnabled(refUpdateAttribute.project)) {
            return;
        }

        final Project.NameKey project = Project.NameKey.parse(refUpdateAttribute.project);
        // An absent repository is logged as an error and the event is dropped without any backup.
        final Optional<Repository> repo = repoProvider.getRepository(project);

        if (!repo.isPresent()) {
            LOG.error("Repository {}, doesn't exist", refUpdateAttribute.project);
            return;
        }

        // When the converter cannot tell what happened, the event is treated as a rewrite, so a
        // backup is still attempted.
        final ReceiveCommand.Type command = toOperationType.apply(repo.get(), refUpdateAttribute).or(ReceiveCommand.Type.UPDATE_NONFASTFORWARD);

        // Skips creates, fast-forwards, magic refs and changes to backup refs themselves, which
        // stops backups of backups.
        if (!isHistoryProtected(command, refUpdateAttribute.refName, refUpdateAttribute.oldRev)) {
            return;
        }

        // The backup ref must point at the old commit, so if that commit cannot be read nothing is
        // written or sent.
        final Optional<RevCommit> oldRev = parseCommit(repo.get(), refUpdateAttribute.oldRev);
        if (!oldRev.isPresent()) {
            LOG.error("Backup not possible: commit {}, parse failed", refUpdateAttribute.oldRev);
            return;
        }

        // Assumes the event always carries a submitter; the username is resolved to a full user
        // for naming and mail.
        final IdentifiedUser user = toIdentifiedUser.apply(event.submitter.get().username);

        final String projectName = project.get();
        // Any type other than these two does nothing here, though isHistoryProtected has already
        // let through only these two.
        if (ReceiveCommand.Type.UPDATE_NONFASTFORWARD.equals(command)) {
            backupCurrentHead(event, repo.get(), oldRev.get(), projectName, user);
        } else if (ReceiveCommand.Type.DELETE.equals(command)) {
            backupDeletedBranch(event, repo.get(), oldRev.get(), projectName, user);
        }
    }

    /**
     * Always returns an empty list; a rejection reaches the caller only as the ValidationException
     * thrown by validEvent.
     */
    public List<ValidationMessage> validateForProtection(final RefReceivedEvent refEvent) throws ValidationException {
        final List<ValidationMessage> messages = new LinkedList<>();

        validEvent(refEvent);

        return messages;
    }

    void backupCurrentHead(final RefUpdatedEvent event, final Repository repo, final RevCommit oldRev,
                           final String projectName, final IdentifiedUser user) {
        // Passes the event's new revision, which ends up in the backup name and the audit entry as
        // newSHA1.
        backup(new OperationSpecification(repo, event.refUpdate.get().refName, OperationDefinition.REWRITE, oldRev, event.refUpdate.get().newRev, projectName, user));
    }

    void backupDeletedBranch(final RefUpdatedEvent event, final Repository repo, final RevCommit oldRev,
                             final String projectName, final IdentifiedUser user) {
        // Here the new revision is normally the zero id, which getNewBranchNameSuffix leaves out
        // of the name.
        backup(new OperationSpecification(repo, event.refUpdate.get().refName, OperationDefinition.DELETE, oldRev, event.refUpdate.get().newRev, projectName, user));
    }

    /**
     * Auditing comes before the ref write, so the audit entry is recorded even when the write
     * later fails.
     */
    void backup(final OperationSpecification spec) {
        audit(spec);
        try {
            // spec.repo is never null on this path; only permanent deletions build a spec without
            // a repository.
            final RefUpdate newRef = spec.repo.updateRef(spec.event.hpRef);
            newRef.setNewObjectId(spec.oldRev);
            // forceUpdate writes the ref whatever it held before; the Result is only logged, so a
            // rejected update still posts the event.
            final RefUpdate.Result update = newRef.forceUpdate();

            eventDispatcher.get().postEvent(new Branch.NameKey( new Project.NameKey(spec.event.project), spec.event.hpRef), spec.event);
            LOG.debug("History protection performed for {} with result {}", spec.event.hpRef, update);
        } catch (IOException e) {
            LOG.error("Cannot create backup branch: " + spec.event.hpRef, e);
        } finally {
            // Sits in finally, so the mail goes out even after an IOException, with the branch
            // shown without refs/heads/.
            sendEmail(new HistoryGuardEmailData.Builder()
                            .from(spec.event.user)
                            .projectName(spec.event.project)
                            .userName(spec.event.username)
                            .branchName(getRefName(spec.event.ref))
                            .oldRev(spec.event.hpSha1)
                            .newRev(spec.event.newSha1)
                            .action(spec.backupRefSpec.action)
                            .build()
            );
        }
    }

    /**
     * Refs outside the backup namespaces return without any check; the rest of this method governs
     * backup refs only.
     */
    void validEvent(final RefReceivedEvent refEvent) throws ValidationException {
        if (isBackupRef(refEvent.command.getRefName())) {

            final IdentifiedUser user = refEvent.user;

            // Only a deletion approved by the validator passes; any create or update of a backup
            // ref, or an unapproved delete, is rejected.
            if (refEvent.command.getType() == ReceiveCommand.Type.DELETE
                    && hpRefsDeletionValidator.validate(user, refEvent.getProjectNameKey())) {

                // Branch has been already deleted.
                // In such case just skip event.
                if (ObjectId.zeroId().equals(refEvent.command.getOldId())) {
                    return;
                }

                // A null new id is treated as the zero id, so newId.name() cannot fail.
                final ObjectId newId = Optional.fromNullable(refEvent.command.getNewId()).or(ObjectId.zeroId());

                // No repository is passed because nothing is written; the spec exists only to feed
                // the audit, event and mail.
                final OperationSpecification spec = new OperationSpecification(null, refEvent.command.getRefName(),
                        OperationDefinition.PERMANENT_DELETE, refEvent.command.getOldId(),
                        newId.name(), refEvent.project.getName(), user);
                emit(spec);
            } else {
                final ValidationException e = wrapException();
                LOG.error("Validation failed. {}", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * A global enforcement setting wins; otherwise the project's own setting decides.
     */
    boolean isProtectionEnabled(String projectName) {
        if (cache.isEnforceHistoryProtection()) {
            return true;
        }
        try {
            final RefsMetaProvider.RefsMeta refsMeta = refsMetaProvider.get(projectName);
            return refsMeta.teamforge().repoConfig().getHistoryProtect();
        } catch (Exception e) {
            // Any failure to read the project setting is logged and falls through to true, so
            // protection stays on when its state is unknown.
            LOG.error(
                    "Error occur while obtaining HistoryProtection status for project {}.\n"
                            + "Forcing HistoryProtection to 'true'", projectName, e);
        }
        return true;
    }

    /**
     * All four conditions must hold; an oldRev equal to the zero id marks a ref that did not exist
     * before.
     */
    boolean isHistoryProtected(ReceiveCommand.Type type, String refName, String oldRev) {
        return protectedEventTypes.contains(type) // event type is rewrite or delete
                && !isBackupRef(refName) // event ref is not a backup ref
                && !MagicBranch.isMagicBranch(refName) // event ref is not a magic ref
                && !ObjectId.zeroId().getName().equals(oldRev); // event ref is not newly created
    }

    /**
     * Turns refs/heads/main into main; refs/tags/v1 comes back unchanged.
     */
    String getRefName(String refName) {
        return BRANCH_NAME_PREFIX_PATTERN.matcher(refName).replaceAll("");
    }

    String timestamp() {
        // Builds a fresh SimpleDateFormat per call, since one kept in a field of this singleton
        // would not be thread-safe.
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(dateProvider.get());
    }

    /**
     * An inner class rather than static because it calls getRefName and timestamp on the enclosing
     * HistoryGuard.
     */
    class OperationSpecification {
        public final Repository repo;
        public final OperationDefinition backupRefSpec;
        public final ObjectId oldRev;
        public final HistoryProtectionEvent event;

        OperationSpecification(Repository repo, String refName, OperationDefinition backupRefSpec, ObjectId oldRev,
                               String newRev, String projectName, IdentifiedUser user) {
            this.repo = repo;
            this.backupRefSpec = backupRefSpec;
            this.oldRev = oldRev;

            // The old revision becomes hpSha1, the commit that the backup ref, or the deleted
            // backup ref, points at.
            HistoryProtectionEvent.Builder eventBuilder = new HistoryProtectionEvent.Builder();
            eventBuilder
                    .withProject(projectName)
                    .withOperation(backupRefSpec.operation)
                    .withHpSha1(oldRev.name())
                    .withNewSha1(newRev)
                    .withIdentifiedUser(user);

            // For a rewrite of refs/heads/main this yields refs/rewrite/T-main-N-user1; for a
            // delete the prefix is refs/delete/.
            if (!OperationDefinition.PERMANENT_DELETE.equals(backupRefSpec)) {
                final String branchName = getRefName(refName);
                // The user must be non-null here, since its username goes into the backup name.
                final String suffix = getNewBranchNameSuffix(timestamp(), newRev, user.getUserName(), branchName);
                final String hpRefName = backupRefSpec.refSpec + suffix;
                eventBuilder
                        .withHpRef(hpRefName)
                        .withRef(refName);
            } else {
                // For a permanent deletion the hp ref is the backup ref being removed, and no ref
                // is set on the event.
                eventBuilder.withHpRef(refName);
            }
            this.event = eventBuilder.build();
        }
    }

    /**
     * Gets a new sender from the provider each time, since the sender keeps the email data it is
     * given.
     */
    private void sendEmail(HistoryGuardEmailData emailData) {
        HistoryGuardEmailSender emailSender = historyGuardEmailSenderProvider.get();
        emailSender.setEmailData(emailData);
        try {
            emailSender.send();
        } catch (EmailException e) {
            // EmailException is logged as a warning and not rethrown, so a mail failure never
            // undoes a backup or rejects a push.
            LOG.warn("Exception while sending info emails about history protection", e);
        }
    }

    private void audit(final OperationSpecification spec) {
        final ListMultimap<String, String> params = getParams(spec);

        // Resolves the user again from the username stored on the event rather than reusing the
        // user on the spec.
        IdentifiedUser user = toIdentifiedUser.apply(spec.event.username);

        final AuditEvent auditEvent =  new HistoryProtectionAuditEvent(
                null, user, spec.backupRefSpec.auditName, System.currentTimeMillis(), params, null);

        auditService.dispatch(auditEvent);
    }

    /**
     * Audits, posts and mails a permanent deletion in that order; the ref itself is removed by
     * Gerrit's own push handling, not here.
     */
    private void emit(final OperationSpecification spec) {
        final ListMultimap<String, String> params = getPermanentDeleteParams(spec);

        IdentifiedUser user = toIdentifiedUser.apply(spec.event.username);
        auditService.dispatch(
                new HistoryProtectionAuditEvent(null, user, spec.backupRefSpec.auditName, System.currentTimeMillis(), params, null));

        eventDispatcher.get().postEvent(new Branch.NameKey(new Project.NameKey(spec.event.project), spec.event.hpRef), spec.event);

        // No new revision is set, since a removed backup ref has no new target.
        sendEmail(new HistoryGuardEmailData.Builder()
                        .from(spec.event.user)
                        .projectName(spec.event.project)
                        .userName(spec.event.username)
                        .branchName(spec.event.hpRef)
                        .oldRev(spec.event.hpSha1)
                        .action(spec.backupRefSpec.action)
                        .build()
        );
    }

    /**
     * The branch entry holds the full original ref name, as the spec stores it.
     */
    private ListMultimap<String, String> getParams(final OperationSpecification spec) {

        ListMultimap<String, String> params = ArrayListMultimap.create();

        params.put("project", spec.event.project);
        params.put("branch", spec.event.ref);
        params.put("oldSHA1", spec.event.hpSha1);

        // newSHA1 is added only for rewrites; for a delete it would be the zero id.
        if (R_REWRITE.equals(spec.backupRefSpec.refSpec)) {
            params.put("newSHA1", spec.event.newSha1);
        }

        return params;
    }

    private ListMultimap<String, String> getPermanentDeleteParams(final OperationSpecification spec) {

        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("project", spec.event.project);
        // The branch entry here is the backup ref being removed.
        params.put("branch", spec.event.hpRef);

        return params;
    }

    /**
     * The RevWalk is closed by try-with-resources; bodies are not kept because only the commit id
     * is needed for the backup.
     */
    private Optional<RevCommit> parseCommit(final Repository repo, final String commitId) {
        final RevCommit commit;
        try (RevWalk walk = new RevWalk(repo)) {
            walk.setRetainBody(false);
            commit = walk.parseCommit(ObjectId.fromString(commitId));
        } catch (final IOException e) {
            // A commit missing from the repository shows up as an IOException and yields absent,
            // which stops the backup.
            LOG.error(String.format("Exception was thrown while commit %s was searched in repo %s", commitId, repo.toString()), e);
            return Optional.absent();
        }
        return Optional.of(commit);
    }

    private ValidationException wrapException() {
        // Every rejection carries the same message, whichever rule failed.
        return new ValidationException(REJECTED_BY_HP);
    }

    /**
     * Each constant ties a backup ref prefix to its event operation, audit name and mail action.
     */
    enum OperationDefinition {
        DELETE(R_DELETED, HistoryProtectionEvent.Operation.DELETE, "HISTORY PROTECTION: DELETE_BRANCH", HistoryGuardEmailData.Action.DELETE_PROTECTION),
        REWRITE(R_REWRITE, HistoryProtectionEvent.Operation.REWRITE,"HISTORY PROTECTION: REWRITE_BRANCH", HistoryGuardEmailData.Action.REWRITE_PROTECTION),
        /**
         * Its empty prefix is never used, because OperationSpecification does not build a backup
         * name for this constant.
         */
        PERMANENT_DELETE("", HistoryProtectionEvent.Operation.PERMANENT_DELETE, "PERMANENTLY_DELETE", HistoryGuardEmailData.Action.PERMANENT_DELETE);

        private final String refSpec;
        private final HistoryProtectionEvent.Operation operation;
        private final String auditName;
        private final HistoryGuardEmailData.Action action;

        OperationDefinition(final String refSpec, final HistoryProtectionEvent.Operation operation, final String auditName, final HistoryGuardEmailData.Action action) {
            this.refSpec = refSpec;
            this.operation = operation;
            this.auditName = auditName;
            this.action = action;
        }
    }
}
