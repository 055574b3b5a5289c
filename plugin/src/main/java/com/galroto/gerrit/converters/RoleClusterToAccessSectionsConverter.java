/*
 * Computes the Gerrit access sections that one TeamForge role gets for one permission cluster on
 * one repository. The role's Gerrit group is resolved once, at construction, through
 * RoleRowToGroupReferenceConverter. Each convert call looks up the cluster's permission mapping in
 * the repository category and the repository's parameters from the cache. It then applies the
 * mapping to that group. Instances are made through the assisted-inject Factory, one for each
 * role, category, project and cluster name.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.gerrit.caches.CachedRepoDataProvider;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a set of access section from given TeamForge role data and cluster name.
 */
public class RoleClusterToAccessSectionsConverter {

    private static final Logger LOG = LoggerFactory
            .getLogger(RoleClusterToAccessSectionsConverter.class);

    /**
     * Kept only so the log message can name the role when no group was found.
     */
    private final String roleId;
    private final Optional<GroupReference> group;
    private final TeamForgeRepoCategory converter;
    private final CachedRepoDataProvider provider;

    @Inject
    RoleClusterToAccessSectionsConverter(
            final RoleRowToGroupReferenceConverter roleSoapRoleConverter,
            final CachedRepoDataProvider provider,
            @Assisted final TeamForgeRoleData role,
            @Assisted final TeamForgeRepoCategory converter,
            @Assisted("projId") final String projId,
            @Assisted("clusterName") final String clusterName) {
        this.roleId = role.getId();
        this.converter = converter;
        this.provider = provider;
        // May be absent. In that case every convert call returns an empty set.
        this.group = roleSoapRoleConverter.get(role, projId, clusterName);
    }

    public Set<AccessSection> convert(final RoleClusterSoapRow cluster,
            final String repoId) {
        if (!this.group.isPresent()) {
            LOG.error("Cannot get access sections for cluster for role {}",
                    roleId);
            return Collections.emptySet();
        }
        final String clusterName = cluster.getOperationClusterName();
        final TeamForgePermissionMapping mapping = converter
                .getPermissionMapping(clusterName);
        Response<RepositoryData> repoData = provider.get(repoId);
        final Multimap<String, String> repoParams;
        // When repository data can't be loaded, an empty parameter map is passed, so the mapping
        // gets no parameter values rather than failing.
        if (repoData.isPayloadAbsentOrHasError()) {
            repoParams = ArrayListMultimap.create();
        } else {
            repoParams = repoData.payload().get().getRepoParams();
        }
        return mapping.apply(this.group.get(), repoParams);
    }

    public interface Factory {
        public RoleClusterToAccessSectionsConverter create(
                TeamForgeRoleData role,
                TeamForgeRepoCategory converter,
                @Assisted("projId") String projId,
                @Assisted("clusterName") String clusterName);
    }
}
