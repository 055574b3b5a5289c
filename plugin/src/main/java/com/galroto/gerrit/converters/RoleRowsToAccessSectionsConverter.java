/*
 * Builds the TeamForge-based access sections for one repository from a list of role rows. The
 * repository's category, looked up by repository id, supplies the permission mappings, the section
 * name and the keep-rights flag. For each role with cached clusters, the project-admin cache is
 * filled and its access sections are collected. When site-wide roles are enabled, site-wide role
 * sections are added after them. The result is absent only when the repository has no category.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.annotations.TeamForgeSupportSiteWideRoles;
import com.galroto.gerrit.caches.ProjectAdminRolesCacheFiller;
import com.galroto.gerrit.caches.RoleClusterRowsCache;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.AccessSection;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Converts role row list into set of access section
 */
@Singleton
public class RoleRowsToAccessSectionsConverter {

    /**
     * Set by injection from the TeamForgeSupportSiteWideRoles binding. It decides whether
     * site-wide role sections are added.
     */
    private final boolean supportSiteWideRoles;
    private final RoleClusterRowsCache roleClusterRowsCache;
    private final AccessSectionGetter accessSectionGetter;
    private final ProjectAdminRolesCacheFiller projAdminCacheFiller;
    private final AccessSectionConverterProvider sectionConverterProvider;
    private final SiteWideRolesAccessSectionGetter siteWideRolesAccessGetter;

    @Inject
    RoleRowsToAccessSectionsConverter(final RoleClusterRowsCache roleClusterRowsCache,
                                      final AccessSectionGetter accessSectionGetter,
                                      final ProjectAdminRolesCacheFiller projAdminCacheFiller,
                                      final AccessSectionConverterProvider sectionConverterProvider,
                                      final SiteWideRolesAccessSectionGetter siteWideRolesAccessGetter,
                                      @TeamForgeSupportSiteWideRoles boolean supportSiteWideRoles) {
        this.roleClusterRowsCache = roleClusterRowsCache;
        this.accessSectionGetter = accessSectionGetter;
        this.projAdminCacheFiller = projAdminCacheFiller;
        this.sectionConverterProvider = sectionConverterProvider;
        this.siteWideRolesAccessGetter = siteWideRolesAccessGetter;
        this.supportSiteWideRoles = supportSiteWideRoles;
    }

    public Optional<TeamForgeBasedAccessSections> convert(final RepositoryData repoData,
                                                          final Iterable<TeamForgeRoleData> roleRows) {
        final String repoId = repoData.getId();
        final List<AccessSection> sections = new ArrayList<>();
        final Optional<TeamForgeRepoCategory> converterOpt = sectionConverterProvider.get(repoId);
        // An absent category gives an absent result, not an empty section list, so callers can
        // tell the two cases apart.
        if (!converterOpt.isPresent()) {
            return Optional.absent();
        }
        final TeamForgeRepoCategory converter = converterOpt.get();
        final String projId = repoData.getProjectId();

        // Role sections are added first and site-wide sections after them, so the list order
        // follows this sequence.
        sections.addAll(computeAccessSectionWithProjAdmins(repoId, projId,
                converter, roleRows));
        if (supportSiteWideRoles) {
            sections.addAll(siteWideRolesAccessGetter.get(repoId, projId, converter));
        }
        final String sectionName = converter.getName();
        final boolean keepRightsAddedInGerrit = converter.keepRightsAddedInGerrit();
        // The category's name and keep-rights flag are copied into the result along with the
        // collected sections.
        return Optional.of(new TeamForgeBasedAccessSections(sectionName, sections,
                keepRightsAddedInGerrit));
    }

    /**
     * Roles are handled in input order. A role whose cluster lookup has no payload is skipped
     * without logging and adds no sections.
     */
    private List<AccessSection> computeAccessSectionWithProjAdmins(final String repoId,
                                                                   final String projId,
                                                                   final TeamForgeRepoCategory converter,
                                                                   final Iterable<TeamForgeRoleData> roles) {
        List<AccessSection> result = new ArrayList<>();
        for (final TeamForgeRoleData role : roles) {
            final Response<RoleClusterSoapRow[]> clustersOpt = roleClusterRowsCache
                    .get(role.getId());
            if(!clustersOpt.payload().isPresent()) {
                continue;
            }
            final RoleClusterSoapRow[] clusters = clustersOpt.payload().get();
            // This runs for every role whose clusters loaded, before its sections are computed,
            // even when that role ends up with no sections.
            projAdminCacheFiller.fill(projId, role, clusters);
            final Set<AccessSection> sections = accessSectionGetter.get(repoId,
                    converter, role, clusters, projId);
            result.addAll(sections);
        }
        return result;
    }
}
