/*
 * Builds the access configuration of a repository's project config by combining access sections
 * derived from TeamForge role data with the sections already stored in that config. `update` takes
 * the `ProjectConfig` from the refs meta and appends the child-repository dashboard sections to
 * the TeamForge section list. It then reads the existing sections and narrows them through two
 * filtering steps, while two other removers edit the config in place. Finally it hands both sets
 * to `AccessHelper.mergeConfiguration`.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RepositoryAccessUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryAccessUpdater.class);

    private final ChildRepoDashboardsAccessSection repoAccessSection;
    private final DifferentProjectGroupRemover differentProjectGroupRemover;
    private final DifferentProjectAccessRemover differentProjectAccessRemover;
    private final ExistingAccessConfigurationGetter existingAccessConfigurationGetter;
    private final DifferentProjectDashboardSectionRemover differentProjectDashboardSectionRemover;
    private final DefaultAccessPermissionsRemover defaultAccessPermissionsRemover;

    @Inject
    RepositoryAccessUpdater(ChildRepoDashboardsAccessSection repoAccessSection,
            DifferentProjectGroupRemover differentProjectGroupRemover,
            DifferentProjectDashboardSectionRemover differentProjectDashboardSectionRemover,
            ExistingAccessConfigurationGetter existingAccessConfigurationGetter,
            DifferentProjectAccessRemover differentProjectAccessRemover,
            DefaultAccessPermissionsRemover defaultAccessPermissionsRemover) {
        this.repoAccessSection = repoAccessSection;
        this.differentProjectGroupRemover = differentProjectGroupRemover;
        this.differentProjectDashboardSectionRemover = differentProjectDashboardSectionRemover;
        this.existingAccessConfigurationGetter = existingAccessConfigurationGetter;
        this.differentProjectAccessRemover = differentProjectAccessRemover;
        this.defaultAccessPermissionsRemover = defaultAccessPermissionsRemover;
    }

    public void update(RefsMetaProvider.RefsMeta refsMeta,
                       RepositoryData repoData,
                       TeamForgeBasedAccessSections teamForgeAccess) {
        ProjectConfig config = refsMeta.config().projectConfig();
        Project project = config.getProject();
        LOG.debug("Updating access for repository {}",project.getName());
        List<AccessSection> sections = teamForgeAccess.getAccessSections();
        // `addAll` changes the list returned by `getAccessSections`, so that list must be
        // modifiable, or this throws `UnsupportedOperationException`.
        sections.addAll(repoAccessSection.create(repoData.getProjectId()));
        Iterable<AccessSection> existingAccessConfiguration = getExistingAccessConfiguration(teamForgeAccess, config);
        // The filters return new iterables rather than changing their input, so each result must
        // be reassigned before the next step uses it.
        existingAccessConfiguration = differentProjectGroupRemover.apply(existingAccessConfiguration, repoData);
        // These two removers act on the config itself, not on the iterable. They run before the
        // merge so that the merge writes into the already pruned config.
        differentProjectAccessRemover.apply(config, repoData);
        differentProjectDashboardSectionRemover.remove(config, repoData);
        existingAccessConfiguration = defaultAccessPermissionsRemover.apply(existingAccessConfiguration, teamForgeAccess, repoData);
        // The merge is the only step that writes the combined sections. Everything before it only
        // prepares the two inputs.
        AccessHelper.mergeConfiguration(config, sections, existingAccessConfiguration);
        LOG.debug("Updating access for repository {} DONE", project.getName());
    }

    /**
     * Performs the same final merge as `update`, but without the dashboard sections and without
     * any of the pruning steps.
     */
    public static void mergeConfiguration(RefsMetaProvider.RefsMeta refsMeta, List<AccessSection> additionalSections, Iterable<AccessSection> existingSections) {
        AccessHelper.mergeConfiguration(refsMeta.config().projectConfig(), additionalSections, existingSections);
    }

    private Iterable<AccessSection> getExistingAccessConfiguration(TeamForgeBasedAccessSections teamForgeAccess,
            ProjectConfig config) {
        return existingAccessConfigurationGetter.get(teamForgeAccess, config);
    }
}
