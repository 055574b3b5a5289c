/*
 * Wraps RefsMetaProvider, so callers get a project's RefsMeta without handling its checked
 * exceptions.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;

/**
 * Reads a project's meta data, failing unchecked when it cannot be read.
 */
@Singleton
public class RefsMetaFactory {
    private final RefsMetaProvider refsMetaProvider;

    @Inject
    RefsMetaFactory(RefsMetaProvider refsMetaProvider) {
        this.refsMetaProvider = refsMetaProvider;
    }

    public RefsMetaProvider.RefsMeta create(Project.NameKey project) {
        try {
            // The provider is keyed by the project's plain name string, not by the NameKey.
            return refsMetaProvider.get(project.get());
        } catch (IOException | ConfigInvalidException e) {
            // Both I/O and invalid-config failures become an unchecked IllegalStateException that
            // keeps the cause and names the project.
            throw new IllegalStateException(
                    String.format("Cannot read meta data of project %s", project.get()), e);
        }
    }
}
