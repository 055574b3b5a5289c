/*
 * Reverse lookup from a Gerrit repository name to its TeamForge repository id.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.RepoNameCache;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * The TeamForge id of the repository a Gerrit project stands for.
 */
@Singleton
public class TeamForgeRepoIdProvider {

    /**
     * Fetched through the Provider on every call, so each lookup uses the instance current at that
     * moment.
     */
    private final Provider<RepoNameCache> repoNames;

    @Inject
    TeamForgeRepoIdProvider(Provider<RepoNameCache> repoNames) {
        this.repoNames = repoNames;
    }

    public Optional<String> get(String repoName) {
        // Looks the name up in the inverse of the cache's mapping. An unknown name gives absent
        // instead of null.
        return Optional.fromNullable(repoNames.get().inverse().get(repoName));
    }
}
