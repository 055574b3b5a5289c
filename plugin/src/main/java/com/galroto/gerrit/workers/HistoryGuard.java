/*
 * Keeps commits that a branch rewrite or deletion would drop, and guards the refs that hold them.
 * After a ref update, protect checks the project setting and opens the repository. For a
 * non-fast-forward update or deletion of an ordinary branch, it force-sets a backup ref under
 * refs/rewrite/ or refs/delete/ to the old commit, then audits, posts a HistoryProtectionEvent and
 * emails. Before a push is accepted, validEvent rejects any command on a backup ref unless it is a
 * permitted deletion, which is audited, posted and emailed as a permanent delete.
 * OperationSpecification bundles the repository, old commit, operation kind and built event that
 * these steps share.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.HistoryGuardEmailSender;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.converters.UsernameToIdentifiedUserConverter;
import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.galroto.gerrit.events.HistoryProtectionEvent;
import com.galroto.gerrit.events.HistoryProtectionEvent.Operation;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.providers.RefUpdateToOperationTypeConverter;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.providers.RefsMetaProvider.RefsMeta;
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

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs history protection.
 *
 */
@Singleton
public class HistoryGuard {
    private static final Logger LOG = LoggerFactory.getLogger(HistoryGuard.class);

    /**
     * Prefix of backup refs for branches whose history was rewritten by a non-fast-forward update.
     */
    public static final String R_REWRITE = "refs/rewrite/";

    /**
     * Prefix of backup refs for deleted branches; isBackupRef treats both prefixes as backup refs.
     */
    public static final String R_DELETED = "refs/delete/";

    /**
     * Fixed-width, one-second-resolution timestamp placed first in the backup suffix, so backup
     * names of one branch sort by creation time.
     */
    public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

    /** Reject message identifying Hp Git plugin. */
    private static final String REJECTED_BY_HP = "Rejected by History Protection plugin";

    /** Set of ReceiveCommand types that require history protection */
    private static final Set<Type> protectedEventTypes = EnumSet.of(Type.UPDATE_NONFASTFORWARD, Type.DELETE);

    /**
     * Matches "refs/heads/" anywhere in a name; getRefName removes every occurrence, so refs
     * outside refs/heads/ keep their full name.
     */
    private static final Pattern BRANCH_NAME_PREFIX_PATTERN = Pattern.compile(Constants.R_HEADS);

    /**
     * @param timestamp format TIMESTAMP_FORMAT
     * @return the suffix to add to a {@link HistoryGuard#R_DELETED} or {@link HistoryGuard#R_REWRITE} branch to
     *         create the new backup branch name.
     */
    public static String getNewBranchNameSuffix(String timestamp, String newRev, String userName, String branchName) {
        // Builds <timestamp>-<branch>-<newRev>-<user>. newRev is left out when it is null, empty
        // or the zero id, which leaves two adjacent separators: timestamp T, branch "main", zero
        // id and user "u1" give "T-main--u1".
        StringBuilder sufix = new StringBuilder(timestamp);
        sufix.append(SEPARATOR).append(branchName).append(SEPARATOR);
        if (!Strings.isNullOrEmpty(newRev) && !ObjectId.zeroId().getName().equals(newRev)) {
            sufix.append(newRev);
        }
        sufix.append(SEPARATOR).append(userName);
        return sufix.toString();
    }

    /**
     * Used both to exempt backup refs from protection and to restrict pushes to them; refName must
     * be a full name starting with "refs/" to match.
     */
    public static boolean isBackupRef(String refName) {
        return refName.startsWith(R_DELETED) || refName.startsWith(R_REWRITE);
    }

    private static final String SEPARATOR = "-";

    /**
     * Global settings; when they enforce history protection, the per-project configuration is not
     * consulted.
     */
    private final TeamForgeScmAdapterParametersCache cache;
    /**
     * Supplies the current time for backup ref names; it is read once per OperationSpecification.
     */
    private final Provider<Date> dateProvider;
    private final DynamicItem<EventDispatcher> eventDispatcher;

    private final GitRepositoryProvider repoProvider;

    private final RefsMetaProvider refsMetaProvider;

    /**
     * A sender is fetched for each email, because sendEmail sets the email data on the sender
     * before sending it.
     */
    private final Provider<HistoryGuardEmailSender> historyGuardEmailSenderProvider;
    private final AuditService auditService;
    /**
     * Resolves a username to an IdentifiedUser, both for the submitter of an update and again for
     * the user of each audit record.
     */
    private final UsernameToIdentifiedUserConverter toIdentifiedUser;
    private final RefUpdateToOperationTypeConverter toOperationType;
    /**
     * Decides whether a user may delete a backup ref.
     */
    private final HpRefsDeletionValidator hpRefsDeletionValidator;

    @Inject
    HistoryGuard(TeamForgeScmAdapterParametersCache cache, Provider<Date> dateProvider, DynamicItem<EventDispatcher> eventDispatcher,
            GitRepositoryProvider repoProvider, RefsMetaProvider refsMetaProvider, Provider<HistoryGuardEmailSender> historyGuardEmailSenderProvider,
                AuditService auditService, UsernameToIdentifiedUserConverter toIdentifiedUser,
                    RefUpdateToOperationTypeConverter toOperationType, HpRefsDeletionValidator hpRefsDeletionValidator) {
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
     * Backup branch (DELETE_BRANCH and REWRITE_BRANCH)
     */
    public void protect(RefUpdatedEvent event) {
        // The enabled check runs before the repository is opened, so projects without protection
        // cause no repository access.
        RefUpdateAttribute refUpdateAttribute = event.refUpdate.get();

        if (!isProtectionEnabled(refUpdateAttribute.project)) {
            return;
        }
        Project.NameKey project = Project.NameKey.parse(refUpdateAttribute.project);
        // Opened here and closed in the finally below; the inner protect and everything it calls
        // use it without closing it.
        Optional<Repository> repo = repoProvider.getRepository(project);
        if (!repo.isPresent()) {
            LOG.error("Repository {}, doesn't exist", refUpdateAttribute.project);
            return;
        }
        try {
            protect(event, refUpdateAttribute, project, repo);
        } finally {
            repo.get().close();
        }
    }

    private void protect(RefUpdatedEvent event, RefUpdateAttribute refUpdateAttribute, Project.NameKey project,
            Optional<Repository> repo) {
        // When the converter cannot classify the update, it is treated as a rewrite; a deletion
        // gets a refs/delete/ backup only if the converter reports DELETE.
        Type command = toOperationType.apply(repo.get(), refUpdateAttribute).or(Type.UPDATE_NONFASTFORWARD);
        // Creations (old revision is the zero id), fast-forwards, backup refs and magic branches
        // stop here.
        if (!isHistoryProtected(command, refUpdateAttribute.refName, refUpdateAttribute.oldRev)) {
            return;
        }
        Optional<RevCommit> oldRev = parseCommit(repo.get(), refUpdateAttribute.oldRev);
        if (!oldRev.isPresent()) {
            //best effort, old revision was not found, better event is not generated nor backup created
            LOG.error("Backup not possible: commit {}, parse failed", refUpdateAttribute.oldRev);
            return;
        }

        IdentifiedUser user = toIdentifiedUser.apply(event.submitter.get().username);
        String projectName = project.get();
        if (Type.UPDATE_NONFASTFORWARD.equals(command)) {
            backupCurrentHead(event, repo.get(), oldRev.get(), projectName, user);
        } else if (Type.DELETE.equals(command)) {
            backupDeletedBranch(event, repo.get(), oldRev.get(), projectName, user);
        }
    }

    /**
     * Rejections are reported only through the ValidationException from validEvent; the returned
     * list is always empty.
     */
    public List<ValidationMessage> validateForProtection(RefReceivedEvent refEvent) throws ValidationException {
        List<ValidationMessage> messages = new LinkedList<>();
        validEvent(refEvent);

        return messages;
    }

    void backupCurrentHead(RefUpdatedEvent event, Repository repo, RevCommit oldRev, String projectName,
        IdentifiedUser user) {
        // The new revision goes into the backup name and the email, so the name records which
        // commit replaced the old one.
        backup(new OperationSpecification(repo, event.refUpdate.get().refName, OperationDefinition.REWRITE, oldRev,
            event.refUpdate.get().newRev, projectName, user));
    }

    /**
     * Backup branch to {@link #R_DELETED} + <timestamp>-<branch.name>-<new_commit_sha1>-<user>
     */
    void backupDeletedBranch(RefUpdatedEvent event, Repository repo, RevCommit oldRev, String projectName, IdentifiedUser user) {
        // If newRev is the zero id or empty, getNewBranchNameSuffix leaves it out of the backup
        // name.
        backup(new OperationSpecification(repo, event.refUpdate.get().refName, OperationDefinition.DELETE, oldRev, event.refUpdate.get().newRev,
            projectName, user));
    }

    void backup(OperationSpecification spec) {
        // The audit record is dispatched before the ref is written, so it exists even when writing
        // the backup fails.
        audit(spec);
        try {
            // spec.event.hpRef is the full backup name, such as refs/rewrite/T-main-<newRev>-u1,
            // fixed when the spec was constructed.
            RefUpdate newRef = spec.repo.updateRef(spec.event.hpRef);
            newRef.setNewObjectId(spec.oldRev);
            // forceUpdate points the ref at the old commit whether or not the ref already exists
            // and without a fast-forward check; the Result is only logged.
            Result update = newRef.forceUpdate();
            // The event is keyed by the backup ref, not by the branch that changed.
            eventDispatcher.get()
                           .postEvent(new Branch.NameKey(new Project.NameKey(spec.event.project), spec.event.hpRef),
                               spec.event);

            LOG.debug("History protection performed for {} with result {}", spec.event.hpRef, update);
        } catch (IOException e) {
            LOG.error("Cannot create backup branch: " + spec.event.hpRef, e);
        } finally {
            // Sent in finally, so the email goes out even if an IOException stopped the backup;
            // branchName has refs/heads/ removed, and oldRev is the preserved commit.
            sendEmail(
                new HistoryGuardEmailData.Builder().from(spec.event.user)
                                                   .projectName(spec.event.project)
                                                   .userName(spec.event.username)
                                                   .branchName(getRefName(spec.event.ref))
                                                   .oldRev(spec.event.hpSha1)
                                                   .newRev(spec.event.newSha1)
                                                   .action(spec.backupRefSpec.action)
                                                   .build());
        }
    }

    /**
     * Validation for hp specific refs refs/rewrite and refs/delete; only their deletion by authorized users is allowed
     *
     * @throws ValidationException is thrown when the command on a refs/delete or refs/rewrite branch is not a
     *         deletion allowed for the current user
     */
    void validEvent(RefReceivedEvent refEvent) throws ValidationException {
        // Commands on any other ref pass without checks.
        if(isBackupRef(refEvent.command.getRefName())){
            IdentifiedUser user = refEvent.user;
            // A non-delete command on a backup ref, or a delete the validator refuses, falls
            // through to the rejection below.
            if (refEvent.command.getType() == Type.DELETE && hpRefsDeletionValidator.validate(user, refEvent.getProjectNameKey())) {
                if(ObjectId.zeroId().equals( refEvent.command.getOldId())){
                    //ignore non existing empty branches
                   return;
                }
                // A missing new id is treated as the zero id, so the event always gets a new
                // revision string.
                ObjectId newId = Optional.fromNullable(refEvent.command.getNewId()).or(ObjectId.zeroId());
                // No repository is passed: a permanent delete writes no ref, and its event uses
                // the backup ref being deleted as hpRef.
                OperationSpecification spec =
                new OperationSpecification(null, refEvent.command.getRefName(), OperationDefinition.PERMANENT_DELETE,
                                           refEvent.command.getOldId(), newId.name(), refEvent.project.getName(), user);
                //send audit and emit event for cmd
                emit(spec);
                return;
            }
            ValidationException e = wrapException();
            LOG.error("Validation failed. {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Global enforcement wins; otherwise the project's own setting decides, and any exception
     * while reading it yields true, so errors never switch protection off.
     */
    boolean isProtectionEnabled(String projectName) {
        if (cache.isEnforceHistoryProtection()) {
            return true;
        }
        try {
            RefsMeta refsMeta = refsMetaProvider.get(projectName);
            return refsMeta.teamforge().repoConfig().getHistoryProtect();
        } catch (Exception e) {
            LOG.error("Error occur while obtaining HistoryProtection status for project {}.\n"
                + "Forcing HistoryProtection to 'true'", projectName, e);
            return true;
        }
    }

    /**
     * @param type event from ReceiveCommand Event objects
     * @param refName name of the updated ref
     * @return true if the history need to be protected.
     */
    boolean isHistoryProtected(Type type, String refName, String oldRev) {
        // protect events that removes existing ref or updates existing ref
        return protectedEventTypes.contains(type) && !isBackupRef(refName) && !MagicBranch.isMagicBranch(refName)
            && !ObjectId.zeroId().getName().equals(oldRev);
    }

    String getRefName(String refName) {
        // "refs/heads/feature" gives "feature"; "refs/tags/v1" is returned unchanged.
        return BRANCH_NAME_PREFIX_PATTERN.matcher(refName).replaceAll("");
    }

    String timestamp() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this class
        // is a singleton; the JVM default time zone applies.
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(dateProvider.get());
    }

    /**
     * Specification define which operation should be performed on branch delete or update event
     */
    enum OperationDefinition {

        /**
         * Each constant gives the backup ref prefix, event operation, audit action name and email
         * action for one kind of operation.
         */
        DELETE(R_DELETED, Operation.DELETE, "HISTORY PROTECTION: DELETE_BRANCH",
            HistoryGuardEmailData.Action.DELETE_PROTECTION),
        REWRITE(R_REWRITE, Operation.REWRITE, "HISTORY PROTECTION: REWRITE_BRANCH",
            HistoryGuardEmailData.Action.REWRITE_PROTECTION),
        /**
         * The empty prefix is not used, since OperationSpecification takes the ref name as it is
         * for permanent deletes.
         */
        PERMANENT_DELETE("", Operation.PERMANENT_DELETE, "PERMANENTLY_DELETE",
            HistoryGuardEmailData.Action.PERMANENT_DELETE);

        private final String refSpec;
        private final Operation operation;
        private final String auditName;
        private final HistoryGuardEmailData.Action action;

        OperationDefinition(String refSpec, Operation operation, String auditName,
                    HistoryGuardEmailData.Action action) {
            this.refSpec = refSpec;
            this.operation = operation;
            this.auditName = auditName;
            this.action = action;
        }
    }

    /**
     * Non-static because its constructor calls the outer timestamp() and getRefName; the
     * HistoryProtectionEvent is built once here, and later steps read names and SHA-1s from it.
     */
    class OperationSpecification {
        /**
         * Null for permanent deletes, which never touch the repository.
         */
        public final Repository repo;

        public final OperationDefinition backupRefSpec;

        /**
         * The commit the backup ref will point at; for a permanent delete, the backup ref's
         * current id.
         */
        public final ObjectId oldRev;

        public final HistoryProtectionEvent event;

        OperationSpecification(Repository repo, String refName, OperationDefinition backupRefSpec, ObjectId oldRev,
            String newRev, String projectName, IdentifiedUser user) {
            this.repo = repo;
            this.backupRefSpec = backupRefSpec;
            this.oldRev = oldRev;
            HistoryProtectionEvent.Builder eventBuilder = new HistoryProtectionEvent.Builder();
            eventBuilder.withProject(projectName)
                        .withOperation(backupRefSpec.operation)
                        .withHpSha1(oldRev.name())
                        .withNewSha1(newRev)
                        .withIdentifiedUser(user);
            // For backups, hpRef is the new backup name and ref the original full name; a
            // permanent delete sets only hpRef, to the ref being removed, and does not set ref.
            if (!OperationDefinition.PERMANENT_DELETE.equals(backupRefSpec)) {
                String branchName = getRefName(refName);
                // timestamp() is read here, so the name reflects when the spec was built rather
                // than when the ref is written.
                String suffix =
                    getNewBranchNameSuffix(timestamp(), newRev, user.getUserName(), branchName);
                String hpRefName = backupRefSpec.refSpec + suffix;
                eventBuilder.withHpRef(hpRefName).withRef(refName);
            } else {
                eventBuilder.withHpRef(refName);
            }
            event = eventBuilder.build();
        }
    }

    private void sendEmail(HistoryGuardEmailData emailData) {
        HistoryGuardEmailSender emailSender = historyGuardEmailSenderProvider.get();
        emailSender.setEmailData(emailData);
        // EmailException is logged and not rethrown, so a mail failure affects neither the backup
        // nor push validation.
        try {
            emailSender.send();
        } catch (EmailException e) {
            LOG.warn("Exception while sending info emails about history protection", e);
        }
    }

    private void audit(OperationSpecification spec) {
        // Backup audits record the project, original branch and old SHA-1, plus the new SHA-1 for
        // rewrites only.
        ListMultimap<String, String> params = getParams(spec);
        IdentifiedUser user = toIdentifiedUser.apply(spec.event.username);
        AuditEvent auditEvent =
            new HistoryProtectionAuditEvent(null, user, spec.backupRefSpec.auditName,
                System.currentTimeMillis(), params, null);
        auditService.dispatch(auditEvent);
    }

    /**
     * Same audit, event and email steps as backup, but no ref write; the email names the full
     * backup ref and carries no new revision.
     */
    private void emit(OperationSpecification spec){
        ListMultimap<String, String> params = getPermanentDeleteParams(spec);
        IdentifiedUser user = toIdentifiedUser.apply(spec.event.username);
        AuditEvent auditEvent =
            new HistoryProtectionAuditEvent(null, user, spec.backupRefSpec.auditName,
                System.currentTimeMillis(), params, null);
        auditService.dispatch(auditEvent);
        eventDispatcher.get().postEvent( new Branch.NameKey(new Project.NameKey(spec.event.project),
            spec.event.hpRef), spec.event);
        sendEmail(new HistoryGuardEmailData.Builder().from(spec.event.user)
                                                     .projectName(spec.event.project)
                                                     .userName(spec.event.username)
                                                     .branchName(spec.event.hpRef)
                                                     .oldRev(spec.event.hpSha1)
                                                     .action(spec.backupRefSpec.action)
                                                     .build());
    }

    private ListMultimap<String, String> getParams(OperationSpecification spec) {
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("project", spec.event.project);
        params.put("branch", spec.event.ref);
        params.put("oldSHA1", spec.event.hpSha1);
        // Comparing prefixes selects REWRITE; for DELETE the new SHA-1 is left out.
        if (R_REWRITE.equals(spec.backupRefSpec.refSpec)) {
            params.put("newSHA1", spec.event.newSha1);
        }
        return params;
    }

    private ListMultimap<String, String> getPermanentDeleteParams(OperationSpecification spec) {
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("project", spec.event.project);
        // Here branch is the backup ref being deleted, because permanent deletes carry no original
        // ref.
        params.put("branch", spec.event.hpRef);
        params.put("oldSHA1", spec.event.hpSha1);
        return params;
    }

    private Optional<RevCommit> parseCommit(Repository repo, String commitId) {
        RevCommit commit;
        try (RevWalk walk = new RevWalk(repo)){
            // Only the commit's existence is needed, so its message body is not kept.
            walk.setRetainBody(false);
            // A commit absent from the repository raises a MissingObjectException, an IOException,
            // which yields absent.
            commit = walk.parseCommit(ObjectId.fromString(commitId));
        } catch (IOException e) {
            LOG.error(
                String.format("Exception was thrown while commit %s was searched in repo %s", commitId,
                              repo.toString()), e);
            return Optional.absent();
        }
        return Optional.of(commit);
    }

    private ValidationException wrapException(){
        // Every rejection carries the same message identifying this plugin.
        return new ValidationException(REJECTED_BY_HP);
    }
}
