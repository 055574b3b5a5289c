/*
 * Converts a list of TeamForge repository rows into repository names, using
 * RepoDataToRepoNameConverter on each row.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.stream.Collectors;

@Singleton
public class RepoToRepoNameConverter {

    private final RepoDataToRepoNameConverter converter;

    @Inject
    RepoToRepoNameConverter(final RepoDataToRepoNameConverter converter) {
        this.converter = converter;
    }

    public Iterable<String> apply(final RepositorySoapList repoList) {
        // The names are collected into a Set, so rows whose paths end in the same segment give one
        // name, and no order is kept.
        return Arrays.stream(repoList.getDataRows()).map(converter).collect(
                Collectors.toSet());
    }

}
