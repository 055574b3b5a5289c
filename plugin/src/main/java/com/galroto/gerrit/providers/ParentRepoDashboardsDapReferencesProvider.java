/*
 * Builds the list of group references that give default access to a TeamForge project's parent
 * repo dashboards, based on the project's access level. When default access permissions are
 * disabled by configuration, or the access level cannot be obtained from the project cache, the
 * list is empty. Otherwise fixed well-known groups from
 * DefaultAccessPermissionsGroupReferenceDataProvider are added according to the level, together
 * with the project's direct-member group from the injected GroupReferenceDataProvider.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeSupportDefaultAccessPermission;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.converters.DefaultAccessPermissionsGroupReferenceDataProvider;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies GroupReference data for calculating
 * DefaultAccessPermissionsGroupReferences for parent repo's owner dashboards.
 */
@Singleton
public class ParentRepoDashboardsDapReferencesProvider {
    private static final Logger LOG
            = LoggerFactory.getLogger(
            ParentRepoDashboardsDapReferencesProvider.class);
    /**
     * Injected configuration switch; when false, no references are produced at all.
     */
    private final boolean supportDefaultAccessPermissions;
    private final GroupReferenceDataProvider accountGroupProvider;
    private final TeamForgeProjectCache projectsCache;

    @Inject
    ParentRepoDashboardsDapReferencesProvider(
            @TeamForgeSupportDefaultAccessPermission
            boolean supportDefaultAccessPermissions,
            GroupReferenceDataProvider accountGroupProvider,
            TeamForgeProjectCache projectsCache) {
        this.supportDefaultAccessPermissions = supportDefaultAccessPermissions;
        this.accountGroupProvider = accountGroupProvider;
        this.projectsCache = projectsCache;
    }

    /**
     * Retrieves DefaultAccessPermissionsGroupReferences for dashboards. Only
     * those references that represent parent project rights are considered.
     *
     * @param tfProjectId TF project id for which DAP references should be
     *                    provided
     *
     * @return iterable with parent rights specific DAP references
     */
    public Iterable<GroupReference> getDapGroupReferences(String tfProjectId) {
        if (!supportDefaultAccessPermissions) {
            return Collections.emptyList();
        }
        Response<AccessLevel> level = projectsCache.getAccessLevel(tfProjectId);
        // A failed or empty access-level response is logged at info level and treated as having no
        // references, not as an error.
        if (!level.payload().isPresent()) {
            LOG.info("Access level for project {} couldn't have been received",
                     tfProjectId);
            return Collections.emptyList();
        }

        ArrayList<GroupReference> dapGroups = new ArrayList<>();
        // Each level falls through to include the groups of the more
        // restrictive levels
        switch (level.payload().get()) {
            // Worked example: PUBLIC yields four references (registered, anonymous,
            // non-restricted, direct members), GATED yields two (non-restricted, direct members),
            // and PRIVATE yields one (direct members).
            case PUBLIC:
                dapGroups.add(DefaultAccessPermissionsGroupReferenceDataProvider
                                      .REGISTERED_GROUP.get());
                dapGroups.add(DefaultAccessPermissionsGroupReferenceDataProvider
                                      .ANONYMOUS_GROUP.get());
            case GATED:
                dapGroups.add(DefaultAccessPermissionsGroupReferenceDataProvider
                                      .NON_RESTRICTED_GROUP.get());
            // Each listed level reaches this case, so every project whose level matches gets its
            // direct-member reference. The switch has no default, so any other level returns an
            // empty list.
            case PRIVATE:
                dapGroups.add(accountGroupProvider.getDirectProjectMemberReference(
                        tfProjectId));
                break;
        }

        return dapGroups;
    }
}
