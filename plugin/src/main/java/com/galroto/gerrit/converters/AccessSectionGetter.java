package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.google.gerrit.common.data.AccessSection;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@Singleton
class AccessSectionGetter {
    private final RoleClusterToAccessSectionsConverter.Factory converterFactory;

    @Inject
    AccessSectionGetter(RoleClusterToAccessSectionsConverter.Factory converterFactory) {
        this.converterFactory = converterFactory;
    }

    /**
     * Returns {@link AccessSection}s which represents given {@link RoleClusterSoapRow}s.
     * <p/>
     * Only SCM clusters that belong to given repository or to no folder at all are converted.
     *
     * @param repoId       TeamForge repo ID
     * @param converter    converter for role
     * @param role         role that clusters describe
     * @param clusters     clusters that describes role
     * @param projId       project id to which role and clusters belongs
     * @return corresponding {@link AccessSection}s
     */
    public Set<AccessSection> get(String repoId, TeamForgeRepoCategory converter, TeamForgeRoleData role,
                                  RoleClusterSoapRow[] clusters, String projId) {
        // Sections from different clusters are merged in a set, so equal sections appear once.
        Set<AccessSection> sections = new HashSet<>();
        for(RoleClusterSoapRow cluster: clusters) {
            if (isScmCluster(cluster)) {
                // The converter is built for every SCM cluster, before the folder filter below.
                RoleClusterToAccessSectionsConverter clusterToAccessSectionConverter = converterFactory.create(
                        role, converter, projId, cluster.getOperationClusterName());
                String folderId = cluster.getFolderId();
                // A cluster with a null or empty folder id applies to every repository. repoId
                // must be non-null.
                if (repoId.equals(folderId) || StringUtils.isEmpty(folderId)) {
                    Set<AccessSection> converted = clusterToAccessSectionConverter.convert(cluster, repoId);
                    sections.addAll(converted);
                }
            }
        }
        return sections;
    }

    private boolean isScmCluster(RoleClusterSoapRow cluster) {
        // Case-insensitive prefix test: "SCM_commit" and "scm_commit" both qualify. A null cluster
        // name throws.
        return cluster.getOperationClusterName().toLowerCase().startsWith("scm_");
    }
}
