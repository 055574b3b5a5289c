/*
 * Builds the dashboard access section for a parent repository. It delegates to
 * DashboardSectionFactory with the action fixed to ALLOW.
 */
package com.galroto.gerrit.workers;

import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.PermissionRule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class ParentRepositoryDashboardsSectionFactory {
    private final DashboardSectionFactory sectionFactory;

    @Inject
    ParentRepositoryDashboardsSectionFactory(DashboardSectionFactory sectionFactory) {
        this.sectionFactory = sectionFactory;
    }

    /**
     * Every rule made through this path is an allow rule.
     */
    public AccessSection create(Iterable<GroupReference> groupRefs, String projPath, String projId) {
        return sectionFactory.create(groupRefs, projPath, projId, PermissionRule.Action.ALLOW);
    }
}
