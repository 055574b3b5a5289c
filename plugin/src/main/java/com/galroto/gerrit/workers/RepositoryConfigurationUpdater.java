/*
 * Applies repository-level settings from `RepositoryData` and the TeamForge access data to the
 * project config and TeamForge repo config held by the refs meta. It marks the project active,
 * copies the history protection flag, and rewrites the description both on the project and in the
 * repository's gitweb description. It also sets the repo category and the parent project. Old
 * values are read before they are overwritten, so that an audit event is dispatched only when
 * history protection or the description actually changed. The gitweb description is written
 * straight to the repository through JGit, unlike the other settings, which only change in-memory
 * objects.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditService;
import com.google.gerrit.extensions.client.ProjectState;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class RepositoryConfigurationUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryConfigurationUpdater.class);

    private final GitRepositoryManager repositoryManager;
    private final ParentRepositoryProvider parentRepoProvider;
    private final RepositoryDescriptionFormatter repoDescriptionFormatter;
    private final AuditService auditService;
    private final TeamForgeScmAdapterParametersCache cache;
    private final PullRequestCategoryCopyScoresPolicyEnsurer policyEnsurer;

    @Inject
    RepositoryConfigurationUpdater(TeamForgeScmAdapterParametersCache cache,
                                   GitRepositoryManager repositoryManager,
                                   ParentRepositoryProvider parentRepoProvider,
                                   RepositoryDescriptionFormatter repoDescriptionFormatter,
                                   AuditService auditService,
                                   PullRequestCategoryCopyScoresPolicyEnsurer policyEnsurer) {
        this.cache = cache;
        this.repositoryManager = repositoryManager;
        this.parentRepoProvider = parentRepoProvider;
        this.repoDescriptionFormatter = repoDescriptionFormatter;
        this.auditService = auditService;
        this.policyEnsurer = policyEnsurer;
    }

    public void update(RefsMetaProvider.RefsMeta refsMeta,
                       RepositoryData repoData,
                       TeamForgeBasedAccessSections teamForgeAccess) {
        Project project = refsMeta.config().projectConfig().getProject();
        // The state is set to ACTIVE on every update, whatever it was before.
        project.setState(ProjectState.ACTIVE);
        LOG.debug("Updating configuration for repository {}", project.getName());
        // This is read before `setHistoryProtection` overwrites the same field; otherwise the
        // comparison would always find no change.
        boolean oldHistoryProtection = refsMeta.teamforge().repoConfig().getHistoryProtect();
        boolean historyProtection = setHistoryProtection(refsMeta, repoData);
        boolean historyProtectionChanged = oldHistoryProtection != historyProtection;
        // Like the history flag, this must be captured before `updateDescription` replaces it.
        String oldDescription = getOldDescription(project);
        String newDescription = updateDescription(repoData, teamForgeAccess, project, historyProtection);
        // Both sides are trimmed, and a missing old description becomes "". For example, an
        // unchanged description that only gained a trailing newline is not counted as a change.
        boolean descriptionChanged = !Objects.equals(oldDescription, newDescription);
        // The pre-update description is passed on, because the project's description has already
        // been replaced at this point.
        policyEnsurer.ensure(refsMeta, teamForgeAccess, oldDescription);
        updateRepoCategory(refsMeta, teamForgeAccess);
        // Runs after `updateDescription`, because the audit event reads the new description from
        // the project.
        audit(refsMeta, historyProtection, historyProtectionChanged || descriptionChanged);
        project.setParentName(parentRepoProvider.get(repoData).getNameKey());
        LOG.debug("Updating configuration for repository {} DONE", project.getName());
    }

    private void updateRepoCategory(RefsMetaProvider.RefsMeta refsMeta, TeamForgeBasedAccessSections teamForgeAccess) {
        refsMeta.teamforge().repoConfig().setRepoCategory(teamForgeAccess.getName());
    }

    private String updateDescription(RepositoryData repoData, TeamForgeBasedAccessSections teamForgeAccess,
            Project project, boolean historyProtection) {
        String newDescription = repoDescriptionFormatter.format(repoData, teamForgeAccess, historyProtection);
        // A failure to write the gitweb description is only logged. The project description below
        // is still set, so the two can differ.
        try (Repository repo = repositoryManager.openRepository(project.getNameKey())) {
            repo.setGitwebDescription(newDescription);
        } catch (IOException e) {
            LOG.error("Cannot set description for repository {}", project.getName(), e);
        }
        project.setDescription(newDescription);
        // The value is trimmed to match `getOldDescription`, so the change check ignores leading
        // and trailing whitespace, while the project keeps the untrimmed text.
        return newDescription.trim();
    }

    private String getOldDescription(Project project) {
        String oldDescription = null;
        try (Repository repo = repositoryManager.openRepository(project.getNameKey())) {
            oldDescription = repo.getGitwebDescription();
        } catch (Exception e) {
            LOG.debug("Unable to find description for {}, Exception: {}", project.getName(), e.getMessage());
        }
        return Strings.nullToEmpty(oldDescription).trim();
    }

    private boolean setHistoryProtection(RefsMetaProvider.RefsMeta refsMeta, RepositoryData repoData) {
        boolean historyProtection = repoData.getHistoryProtection();
        refsMeta.teamforge().repoConfig().setHistoryProtect(historyProtection);
        return historyProtection;
    }

    private void audit(RefsMetaProvider.RefsMeta refsMeta, boolean historyProtection,
            boolean changeDetected) {

        if (changeDetected) {
            AuditEvent updateEvent = getUpdateEvent(refsMeta, historyProtection);
            auditService.dispatch(updateEvent);
        } else {
            LOG.debug("No configuration change detected.");
        }
    }

    private AuditEvent getUpdateEvent(RefsMetaProvider.RefsMeta refsMeta, boolean historyProtection) {
        String what = "CHANGE PROJECT SETTINGS";
        ListMultimap<String, String> params = ArrayListMultimap.create();
        Project project = refsMeta.config().projectConfig().getProject();
        params.put("project", project.getName());
        // Each CR and each LF becomes a space, so a Windows line break turns into two spaces and
        // the parameter stays on one line.
        params.put("description", project.getDescription().replaceAll("\\r|\\n", " "));
        params.put("historyProtection", getHistoryProtectionMsg(historyProtection));
        return new AuditEvent(null, null, what, System.currentTimeMillis(), params, "succeed");
    }

    private String getHistoryProtectionMsg(boolean historyProtection) {
        // The effective setting is on when either the global enforcement or the repository flag is
        // on. For example, a repository flag of false with global enforcement on produces "set to
        // false, ... results in true".
        boolean actualHistoryProtection = cache.isEnforceHistoryProtection() || historyProtection;
        String msgTemplate = "History Protection set to %b, "
                + "in combination with global History Protect setting this results in %b";

        return String.format(msgTemplate, historyProtection, actualHistoryProtection);
    }

}
