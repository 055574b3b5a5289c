/*
 * Turns the mappings text stored in a project's refs-meta config into a map keyed by repo category
 * name. load fetches the text through getTeamForgeGerritMappingsFromMetaConfig and parses it with
 * AccessRightReader into a TeamForgeGerritMapping. It then passes each RepoCategory to the
 * subclass's apply and stores the result under that category's name. A read failure is logged and
 * comes out of load as an empty map, so callers cannot tell a broken config from an absent one.
 */
package com.galroto.gerrit.common;

import com.galroto.gerrit.AccessRightReader;
import com.galroto.gerrit.accessrights.RepoCategory;
import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TeamForgeGerritMappingLoader<T> {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeGerritMappingLoader.class);
    /**
     * Readable name of the mappings source, used here only to build the error message when reading
     * fails.
     */
    public static final String MAPPINGS_REF = String.format("%s of %s branch",
            "TeamForgeGerritMappings.xml",
            "refs/meta/config");

    private final AccessRightReader accessRightReader;
    private final Provider<RefsMetaProvider> refsMetaProvider;

    protected TeamForgeGerritMappingLoader(AccessRightReader accessRightReader,
                                           Provider<RefsMetaProvider> refsMetaProvider) {
        this.accessRightReader = accessRightReader;
        this.refsMetaProvider = refsMetaProvider;
    }

    public Map<String, T> load(Project.NameKey mappingProject, boolean logLoadedCategories) {
        String mappingsStr = getTeamForgeGerritMappingsFromMetaConfig(mappingProject);
        // Covers both an absent mapping and a failed read, because the reader returns null on
        // error; in either case load returns an immutable empty map.
        if (!Strings.isNullOrEmpty(mappingsStr)) {
            TeamForgeGerritMapping mappings = accessRightReader.get(mappingsStr);

            ImmutableMap.Builder<String, T> mapBuilder = ImmutableMap.builder();
            List<RepoCategory> categories = mappings.getRepoCategory();
            // Entries keep the list order, and ImmutableMap.Builder throws rather than returning a
            // partial map if apply returns null or, at build, if two categories share a name.
            for (RepoCategory category : categories) {
                mapBuilder.put(category.getName(), apply(category));
            }
            Map<String, T> result = mapBuilder.build();
            if (logLoadedCategories) {
                LOG.info("Loaded repo categories: {} from project {}", Joiner.on(", ").join(result.keySet()), mappingProject.get());
            }
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Returns null after logging on IOException or ConfigInvalidException; other runtime
     * exceptions from the provider pass through to the caller.
     */
    public String getTeamForgeGerritMappingsFromMetaConfig(Project.NameKey mappingProject) {
        try {
            RefsMetaProvider.RefsMeta refsMeta = refsMetaProvider.get().get(mappingProject.get());
            return refsMeta.config().teamForgeGerritMappingMeta().getXmlMappingsString();
        } catch (IOException | ConfigInvalidException e) {
            String msg = String.format("Failed to access %s for %s", MAPPINGS_REF, mappingProject.get());
            LOG.error(msg, e);
            return null;
        }
    }

    /**
     * Converts one category into the value stored for its name; it is called once per category on
     * each load.
     */
    protected abstract T apply(RepoCategory category);
}
