/*
 * Caches the merge description of a patch set's revision in the orc_merge_commits loading cache,
 * which is registered through GerritVisibleLoadingCacheHelper. Entries are keyed by change key,
 * project and revision. A miss loads through MergeCommitDescriptorProvider. Absent results are
 * cached too, so a revision that cannot be described is not read again on every event.
 * invalidateByChangeId drops every entry of one change, across all its patch sets.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Objects;

/**
 * What the merge commit of a patch set brings in, kept until its change is merged.
 */
@Singleton
class MergeCommitsCache {
    private static final String CACHE_NAME = "orc_merge_commits";

    /**
     * The change key takes part in equality, but the loader ignores it; it is there so that
     * entries can be found by change.
     */
    static class Key {
        final String changeKey;
        final String project;
        final String revision;

        Key(String changeKey, String project, String revision) {
            this.changeKey = changeKey;
            this.project = project;
            this.revision = revision;
        }

        /**
         * hashCode and equals cover the same three fields, as the cache needs; null fields compare
         * equal to null.
         */
        @Override
        public int hashCode() {
            return Objects.hash(changeKey, project, revision);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Key && Objects.equals(changeKey, ((Key) obj).changeKey)
                    && Objects.equals(project, ((Key) obj).project)
                    && Objects.equals(revision, ((Key) obj).revision);
        }
    }

    /**
     * The module declares the key and value types and the loader class for the named cache that
     * the constructor receives.
     */
    static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
            Key.class,
            new TypeLiteral<Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>>() {},
            Loader.class);

    private final LoadingCache<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>>
            cache;

    @Inject
    MergeCommitsCache(@Named(CACHE_NAME) LoadingCache<Key,
            Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>> cache) {
        this.cache = cache;
    }

    Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> get(PatchSetEvent event) {
        // The change key, project and revision are all read from the event through get(); equal
        // triples share one entry.
        return cache.getUnchecked(new Key(event.changeKey.get(), event.change.get().project,
                event.patchSet.get().revision));
    }

    /**
     * changeKey must not be null, since equals is called on it.
     */
    void invalidateByChangeId(String changeKey) {
        // Scans every key, so the cost grows with the cache size. Invalidating while iterating the
        // asMap key view is allowed, because Guava's view is concurrent.
        for (Key key : cache.asMap().keySet()) {
            if (changeKey.equals(key.changeKey)) {
                cache.invalidate(key);
            }
        }
    }

    static class Loader
            extends CacheLoader<Key, Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor>> {
        private final MergeCommitDescriptorProvider provider;

        @Inject
        Loader(MergeCommitDescriptorProvider provider) {
            this.provider = provider;
        }

        @Override
        public Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> load(Key key) {
            // The project and revision alone decide the value; two changes with the same revision
            // load the same description.
            return provider.get(key.project, key.revision);
        }
    }
}
