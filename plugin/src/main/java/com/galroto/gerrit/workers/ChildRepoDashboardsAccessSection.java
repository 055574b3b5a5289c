package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.providers.ChildRepoDashboardsDapReferencesProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates access sections for project dashboards in child repositories.
 */
@Singleton
class ChildRepoDashboardsAccessSection {

    private final boolean syncProjHierarchy;
    private final TeamForgeProjectCache projCache;
    private final GroupReferenceDataProvider groupRefProvider;
    private final ChildRepositoryDashboardsSectionFactory sectionFactory;
    private final ChildRepoDashboardsDapReferencesProvider dapGroupsProvider;

    @Inject
    ChildRepoDashboardsAccessSection(TeamForgeProjectCache projCache,
                                     GroupReferenceDataProvider mainGroupRefProvider,
                                     ChildRepositoryDashboardsSectionFactory sectionFactory,
                                     ChildRepoDashboardsDapReferencesProvider dapGroupsProvider,
                                     @TeamForgeSyncProjectHierarchy boolean syncProjHierarchy) {
        this.projCache = projCache;
        this.sectionFactory = sectionFactory;
        this.groupRefProvider = mainGroupRefProvider;
        this.dapGroupsProvider = dapGroupsProvider;
        this.syncProjHierarchy = syncProjHierarchy;
    }


    /**
     * Creates a list of {@link AccessSection}s, one for the project and each of its
     * ancestors, which specify access rights for dashboards in child repositories.
     *
     * @param projId - TeamForge's project unix name.
     * @return List of AccessSections. List is empty if hierarchy sync is disabled
     *         or the project has no path.
     */
    public List<AccessSection> create(String projId) {
        List<AccessSection> result = new ArrayList<>();
        if (!syncProjHierarchy) {
            return result;
        }

        // The loop goes to the top of the tree and creates AccessSections
        // for every parent repository. AccessSection is same for all and
        // it's ref-pattern is different.
        Optional<String> projPathOpt = projCache.getProjectPath(projId);
        // The first pass is for projId itself. Each later pass moves up one parent.
        Optional<String> parentProjId = Optional.of(projId);
        // The walk stops at the first project without a path or without a parent. For example, if
        // C has parent B, B has parent A, and all three have paths, the result holds sections for
        // C, B and A in that order. If C has no path, the result is empty whatever its ancestors
        // are.
        while (projPathOpt.isPresent()) {
            GroupReference groupRef = groupRefProvider.getProjectMemberReference(parentProjId.get());
            Iterable<GroupReference> dapGroupReferences = dapGroupsProvider.getDapGroupReferences(parentProjId.get());

            // Each section covers the project's member group followed by its DAP group references.
            Iterable<GroupReference> groupRefs = Iterables.concat(Lists.newArrayList(groupRef), dapGroupReferences);

            AccessSection section = sectionFactory.create(groupRefs, projPathOpt.get(), parentProjId.get());
            result.add(section);
            parentProjId = projCache.getParentProjectId(parentProjId.get());
            if (!parentProjId.isPresent()) {
                break;
            }
            projPathOpt = projCache.getProjectPath(parentProjId.get());
        }

        return result;
    }
}
