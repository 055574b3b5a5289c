/*
 * Rebuilds a Gerrit project's access configuration. It first collects extra sections: owner
 * sections from the admins provider (keyed by TeamForge project id), then read sections (keyed by
 * repository name). It then loads the project's meta config and strips virtual site-wide role
 * rules from every Owner permission. Next it lets the remover act on sections for other project
 * ids, merges the extra sections with the edited ones and hands the result to the applier. Load
 * and save failures are logged rather than thrown, so callers continue.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.predicates.IsTeamForgeVirtualSiteWideRolePermissionRule;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ParentRepositoryAccessConfigurator {
    private static final Logger LOG = LoggerFactory.getLogger(ParentRepositoryAccessConfigurator.class);

    private final RefsMetaProvider refsMetaProvider;
    private final RepositoryUpdateApplier repoUpdateApplier;
    private final DifferentProjectAccessRemover differentProjectAccessRemover;
    private final ParentRepositoryProjReadAccessProvider projReadAccessProvider;
    private final ParentRepositoryProjAdminsAccessProvider projAdminsAccessProvider;

    private final IsTeamForgeVirtualSiteWideRolePermissionRule isTFVirtualSiteWideRolePermissionRule;

    @Inject
    ParentRepositoryAccessConfigurator(
        final RefsMetaProvider refsMetaProvider,
        RepositoryUpdateApplier repoUpdateApplier,
        DifferentProjectAccessRemover differentProjectAccessRemover,
        ParentRepositoryProjReadAccessProvider projReadAccessPRovider,
        ParentRepositoryProjAdminsAccessProvider projAdminsAccessProvider,
        IsTeamForgeVirtualSiteWideRolePermissionRule isTFVirtualSiteWideRolePermissionRule)
    {
        this.refsMetaProvider = refsMetaProvider;
        this.repoUpdateApplier = repoUpdateApplier;
        this.projReadAccessProvider = projReadAccessPRovider;
        this.projAdminsAccessProvider = projAdminsAccessProvider;
        this.differentProjectAccessRemover = differentProjectAccessRemover;
        this.isTFVirtualSiteWideRolePermissionRule = isTFVirtualSiteWideRolePermissionRule;
    }

    @SuppressWarnings("unchecked")
    void configure(final String name, final String tfProjectId) {
        // Order matters for the merge input: owner sections from the admins provider come first,
        // then read sections.
        List<AccessSection> additionalSections = new ArrayList<>();
        List<AccessSection> ownAccess = projAdminsAccessProvider.get(tfProjectId);
        List<AccessSection> readAccess = projReadAccessProvider.get(name);
        additionalSections.addAll(ownAccess);
        additionalSections.addAll(readAccess);

        try {
            // Every config step below depends on this load; if it fails, nothing is merged or
            // saved and control goes straight to a catch block.
            RefsMetaProvider.RefsMeta refsMeta = refsMetaProvider.get(name);
            ProjectConfig config = refsMeta.config().projectConfig();
            // Must run before the merge, so that the existing sections passed on no longer hold
            // virtual site-wide role rules under Owner.
            Iterable<AccessSection> existingAccess = removeVirutalSiteWideRoleFromOwnerSection(config);
            differentProjectAccessRemover.apply(config, tfProjectId);
            // Changes to the config are only in memory until the applier below writes them.
            RepositoryAccessUpdater.mergeConfiguration(refsMeta, additionalSections, existingAccess);
            repoUpdateApplier.apply(refsMeta);
        } catch (RepositoryNotFoundException e) {
            logExceptionDuringRepoConfigUpdate(e);
        } catch (IOException e) {
            logExceptionDuringRepoConfigUpdate(e);
        } catch (ConfigInvalidException e) {
            logExceptionDuringRepoConfigUpdate(e);
        } catch (RepositoryConfigSaver.LockFailureException e) {
            LOG.info("Parent Repository Access configuration was already applied for repo {}", name);
        }
    }

    /**
     * Only Owner permissions are edited; sections without one are left as they are. The Owner
     * permission is taken out, its rules are filtered and it is re-added at the end of the
     * section's permission list, so its position changes. For example, rules [virtual role, devs]
     * become [devs]. If every rule matches, the Owner permission stays with no rules. The same
     * collection that was read from the config is returned.
     */
    private Iterable<AccessSection> removeVirutalSiteWideRoleFromOwnerSection(ProjectConfig config) {
        Collection<AccessSection> sections = config.getAccessSections();
        for (AccessSection section : sections) {
            Permission owner = section.getPermission(Permission.OWNER);
            if (owner == null) {
                continue;
            }

            section.remove(owner);
            // The predicate is negated, so the rules it matches are the ones dropped.
            owner.setRules(owner.getRules()
                                .stream()
                                .filter(isTFVirtualSiteWideRolePermissionRule.negate())
                                .collect(Collectors.toList())
                            );
            List<Permission> permissions = section.getPermissions();
            permissions.add(owner);
            section.setPermissions(permissions);
        }
        return sections;
    }

    /**
     * Logs with the stack trace and does not rethrow.
     */
    private void logExceptionDuringRepoConfigUpdate(Exception e) {
        LOG.error("Exception was thrown during project configuration update", e);
    }
}
