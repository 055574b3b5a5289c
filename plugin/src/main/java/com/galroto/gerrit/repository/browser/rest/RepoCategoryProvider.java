package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.AccessRightReader;
import com.galroto.gerrit.accessrights.AccessRightsGroup;
import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.galroto.gerrit.common.TeamForgeGerritMappingLoader;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.repository.browser.model.BranchSpec;
import com.galroto.gerrit.repository.browser.model.RepoCategory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The repository categories of a project's TeamForge mappings, each with the ref patterns its
 * rights are granted on. Kept until the project's mappings change.
 */
@Singleton
public class RepoCategoryProvider {
    private final LoadingCache<Project.NameKey, Map<String, RepoCategory>> cache;

    @Inject
    RepoCategoryProvider(Loader loader) {
        cache = CacheBuilder.newBuilder().build(new CacheLoader<Project.NameKey, Map<String, RepoCategory>>() {
            @Override
            public Map<String, RepoCategory> load(Project.NameKey project) {
                return loader.load(project, false);
            }
        });
    }

    public Map<String, RepoCategory> get(Project.NameKey project) {
        return cache.getUnchecked(project);
    }

    public void invalidate(Project.NameKey project) {
        cache.invalidate(project);
    }

    @Singleton
    static class Loader extends TeamForgeGerritMappingLoader<RepoCategory> {
        @Inject
        Loader(AccessRightReader accessRightReader, Provider<RefsMetaProvider> refsMetaProvider) {
            super(accessRightReader, refsMetaProvider);
        }

        @Override
        protected RepoCategory apply(com.galroto.gerrit.accessrights.RepoCategory category) {
            Set<BranchSpec> branchSpecs = new LinkedHashSet<>();
            for (AccessRightsGroup group : Arrays.asList(category.getScmAdmin(), category.getScmDeleteView(),
                    category.getScmCommitView(), category.getScmViewOnly(), category.getScmNone())) {
                if (group == null) {
                    continue;
                }
                for (BasicAccessRight right : group.getGerritCodeReviewOrGerritVerifyOrGerritSubmit()) {
                    if (right.getRefPattern() != null) {
                        branchSpecs.add(new BranchSpec(right.getRefPattern(), "true".equals(right.getExclusive())));
                    }
                }
            }
            return new RepoCategory(category, branchSpecs);
        }
    }
}
