package com.galroto.gerrit.repository.browser;

import com.google.common.base.Strings;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Optional;

import org.eclipse.jgit.lib.Config;

/**
 * Class to manage LFS objects. This class is currently designed for local filesystem operations.
 */
@Singleton
public class LfsUtilities {

    private final Config cfg;

    @Inject
    LfsUtilities(final @GerritServerConfig Config vcfg, final PluginConfigFactory cfgFactory) {
        // The lfs.plugin entry in the Gerrit server config names the plugin whose global config is
        // read; unset or empty falls back to "lfs".
        final String plugin = vcfg.getString("lfs", null, "plugin");
        cfg = cfgFactory.getGlobalPluginConfig(Strings.isNullOrEmpty(plugin) ? "lfs" : plugin);
    }

    /**
     * Resolves a sha to a local LFS storage path.
     *
     * @param repository The repository to act on.
     * @param sha        The sha to resolve.
     * @return A uri for the sha if a storage directory is configured. {@linkplain Optional#empty()} otherwise.
     */
    public Optional<URI> getObject(final String repository, final String sha) {
        // At least four characters are required because the first two character pairs become
        // directory levels.
        if (Strings.isNullOrEmpty(repository) || Strings.isNullOrEmpty(sha) || sha.length() < 4) {
            return Optional.empty();
        }
        final LfsBackend backend = getDefaultBackend();
        // The section is the backend type name (FS or S3) with no subsection, because the default
        // backend has a null name.
        final String fs = cfg.getString(backend.type.name(), backend.name, "directory");
        if (Strings.isNullOrEmpty(fs)) {
            return Optional.empty();
        }
        // Example: sha "abcd1234" with directory /data/lfs gives the file URI for
        // /data/lfs/ab/cd/abcd1234.
        return Optional.of(Paths.get(fs, sha.substring(0, 2), sha.substring(2, 4), sha).toUri());
    }

    private LfsBackend getDefaultBackend() {
        // storage.backend falls back to FS when unset.
        final LfsBackendType type = cfg.getEnum("storage", null, "backend", LfsBackendType.FS);
        return new LfsBackend(null, type);
    }

    private static class LfsBackend {

        final String name;
        final LfsBackendType type;

        LfsBackend(final String name, final LfsBackendType type) {
            this.name = name;
            this.type = type;
        }
    }

    public enum LfsBackendType {
        FS,
        S3
    }
}
