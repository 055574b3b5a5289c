/*
 * Derives the Gerrit base URL from the SCM viewer URL in the TeamForge adapter parameters by
 * removing a trailing "/gitweb".
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.providers.TeamForgeScmAdapterParametersProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * Retrieves Gerrit url from external system
 */
@Singleton
public class GerritUrlFromExternalSystemProvider implements Provider<Optional<String>> {
    private static final String GITWEB_SUFFIX = "/gitweb";
    private final TeamForgeScmAdapterParametersProvider provider;

    @Inject
    GerritUrlFromExternalSystemProvider(TeamForgeScmAdapterParametersProvider provider) {
        this.provider = provider;
    }

    @Override
    public Optional<String> get() {
        Optional<String> value = provider.getScmViewerUrl();
        if (value.isPresent()) {
            String url = value.get();
            // Only a URL ending exactly in /gitweb yields a value: x/gerrit/gitweb becomes
            // x/gerrit. A URL with a slash after gitweb, any other URL, or no URL gives absent.
            if (url.endsWith(GITWEB_SUFFIX)) {
                return Optional.of(url.substring(0, url.length() - GITWEB_SUFFIX.length()));
            }
        }
        return Optional.absent();
    }
}
