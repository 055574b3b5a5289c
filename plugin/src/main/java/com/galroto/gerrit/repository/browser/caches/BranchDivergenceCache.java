/*
 * Counts how many commits each of two branches has that the other lacks, and keeps the result in a
 * persistent Gerrit cache named branch_divergence. PersistenceModule declares the persisted cache
 * with a size limit from server config and with the Loader. GERRIT_VISIBILITY_MODULE declares the
 * same name and types so Gerrit can see the cache. The constructor takes the live cache from the
 * caches initializer. getBranchDivergence builds a key through the key provider and runs the
 * Loader only on a miss.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.RepositoryBrowserCachesInitializer;
import com.galroto.gerrit.repository.browser.RepositoryBrowserConfigurationModule;
import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.BranchDivergence;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;

@Singleton
public class BranchDivergenceCache {
    private static final String CACHE_NAME = "branch_divergence";
    private static final String BRANCH_DIVERGENCE_CACHE_SIZE = "branchDivergenceCacheSize";
    private static final long DEFAULT_BRANCH_DIVERGENCE_CACHE_SIZE = 10240;

    public static class PersistenceModule extends PluginCacheInitializer.PluginCacheModule {
        private final long noOfEntries;

        @Inject
        PersistenceModule(@GerritServerConfig Config config) {
            // The repository browser section's branchDivergenceCacheSize sets the cache's maximum
            // weight, defaulting to 10240 when unset.
            noOfEntries = config.getLong(RepositoryBrowserConfigurationModule.REPOSITORY_BROWSER_SECTION, BRANCH_DIVERGENCE_CACHE_SIZE, DEFAULT_BRANCH_DIVERGENCE_CACHE_SIZE);
        }

        @Override
        protected void configure() {
            persist(CACHE_NAME, BranchDivergenceKey.class, BranchDivergence.class)
                    .maximumWeight(noOfEntries)
                    .loader(Loader.class);
        }
    }

    static final GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE = new GerritVisiblePersistentCacheModule() {
        @Override
        protected void configure() {
            cache(CACHE_NAME, BranchDivergenceKey.class, BranchDivergence.class);
        }
    };

    private final LoadingCache<BranchDivergenceKey, BranchDivergence> cache;
    private final BranchDivergenceKey.BranchDivergenceKeyProvider branchDivergencekeyProvider;

    @Inject
    BranchDivergenceCache(RepositoryBrowserCachesInitializer cacheInitializer, BranchDivergenceKey.BranchDivergenceKeyProvider branchDivergencekeyProvider) {
        // The cast holds only because PersistenceModule registers this cache name with a loader.
        cache = (LoadingCache<BranchDivergenceKey, BranchDivergence>) cacheInitializer.getCache(CACHE_NAME, BranchDivergenceKey.class, BranchDivergence.class);
        this.branchDivergencekeyProvider = branchDivergencekeyProvider;
    }

    public BranchDivergence getBranchDivergence(String repository, Branch baseBranch, Branch compareToBranch) {
        BranchDivergenceKey key = branchDivergencekeyProvider.getDivergenceKey(repository, baseBranch, compareToBranch);
        // Equal keys reuse the stored result. Any exception from the Loader, such as an id that
        // does not resolve to a commit, is rethrown by getUnchecked as an unchecked exception.
        return cache.getUnchecked(key);
    }

    static class Loader extends CacheLoader<BranchDivergenceKey, BranchDivergence> {
        private final Utilities utilities;

        @Inject
        Loader(Utilities utilities) {
            this.utilities = utilities;
        }

        @Override
        public BranchDivergence load(BranchDivergenceKey key) throws Exception {
            try (Repository repository = utilities.getRepository(key.getRepository())) {
                try (RevWalk walk = new RevWalk(repository)) {
                    BranchDivergence divergence = new BranchDivergence();
                    ObjectId baseId = repository.resolve(key.getBaseId());
                    RevCommit baseCommit = walk.parseCommit(baseId);
                    ObjectId compareToId = repository.resolve(key.getCompareToId());
                    RevCommit compareToCommit = walk.parseCommit(compareToId);
                    // find merge base
                    walk.setRevFilter(RevFilter.MERGE_BASE);
                    walk.markStart(baseCommit);
                    walk.markStart(compareToCommit);
                    RevCommit mergeBase = walk.next();
                    // calculate count
                    walk.reset(); // reset walk in order to reuse it
                    walk.setRevFilter(RevFilter.ALL);
                    // Counts commits reachable from the first commit but not from the merge base;
                    // a null merge base counts the whole history. For example, with base M-b1-b2
                    // and compare M-c1, behind is 2 and ahead is 1.
                    int behind = RevWalkUtils.count(walk, baseCommit, mergeBase);
                    divergence.setBehind(behind);
                    int ahead = RevWalkUtils.count(walk, compareToCommit, mergeBase);
                    divergence.setAhead(ahead);
                    return divergence;
                }
            }
        }
    }
}
