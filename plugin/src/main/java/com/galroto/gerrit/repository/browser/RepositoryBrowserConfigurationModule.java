/*
 * Guice module that reads repository-browser.listenUrl from the Gerrit server config and provides
 * it as one shared URI, using a default on port 9082 when the setting is absent or empty.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.repository.browser.annotations.RepositoryBrowserListenUri;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jgit.lib.Config;

@Singleton
public class RepositoryBrowserConfigurationModule extends AbstractModule {
    public static final String REPOSITORY_BROWSER_SECTION = "repository-browser";
    public static final String LISTEN_URL = "listenUrl";
    public static final int DEFAULT_PORT = 9082;

    /**
     * No bindings are made here; the listen URI comes only from the provider method below.
     */
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    @RepositoryBrowserListenUri
    URI getRepositoryBrowserListenUri(@GerritServerConfig Config gerritConfig) {
        // The subsection argument is null, so only a plain repository-browser section is read,
        // never a named subsection.
        String listenUrl = gerritConfig.getString(REPOSITORY_BROWSER_SECTION, null, LISTEN_URL);
        if (Strings.isNullOrEmpty(listenUrl)) {
            listenUrl = String.format("http://*:%d/", DEFAULT_PORT);
        }
        // A value that is not a valid URI fails injection with IllegalArgumentException instead of
        // starting on a guessed address.
        try {
            return new URI(listenUrl);
        } catch (URISyntaxException e) {
             String msg = String.format("Invalid repository-browser.listenUrl: %s", listenUrl);
            throw new IllegalArgumentException(msg, e);
        }
    }
}
