package com.galroto.gerrit.workers;

import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.PermissionRule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * This factory creates {@link AccessSection}s for all repositories of a parent
 * project. Created access sections will deny access on child repository's dashboard.
 */
@Singleton
class ChildRepositoryDashboardsSectionFactory {

    private final DashboardSectionFactory sectionFactory;

    @Inject
    ChildRepositoryDashboardsSectionFactory(DashboardSectionFactory _sectionFactory) {
        sectionFactory = _sectionFactory;
    }


    /**
    * Creates {@link AccessSection} for TeamForge groups.
    *
    * @param groupRefs - Group references the rules are created for.
    * @param projPath - TeamForge's project path.
    * @param projId - TeamForge project id.
    *
    * @return Access section which denies read access.
    */
    public AccessSection create(Iterable<GroupReference> groupRefs, String projPath, String projId) {
        // The action is always DENY, so every group passed in is denied read on the dashboard
        // refs.
        return sectionFactory.create(groupRefs, projPath, projId, PermissionRule.Action.DENY);
    }
}
