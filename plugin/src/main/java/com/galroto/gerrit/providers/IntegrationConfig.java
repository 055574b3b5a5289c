package com.galroto.gerrit.providers;

import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePath;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps teamforge-integration.config, which lives in the directory given by gerrit.basePath. One
 * instance per injector, so a save never drops what another user of the file saved before.
 */
@Singleton
public class IntegrationConfig {
  private static final Logger LOG = LoggerFactory.getLogger(IntegrationConfig.class);
  private static final String GET_CONFIG_FAILED =
      "Unable to get teamforge-integration configuration file.";
  private static final String SAVE_CONFIG_FAILED =
      "Unable to save the teamforge-integration configuration file.";

  private final Path path;
  private final FileBasedConfig config;

  @Inject
  IntegrationConfig(@GerritServerConfig Config config, @SitePath Path sitePath) {
    // gerrit.basePath must be set, or Paths.get throws a NullPointerException. Like Gerrit, a
    // relative one is taken from the site folder.
    String gitroot = config.getString("gerrit", null, "basePath");
    path = sitePath.resolve(Paths.get(gitroot, "teamforge-integration.config"));
    this.config = new FileBasedConfig(path.toFile(), FS.DETECTED);

    try {
      this.config.load();
    } catch (IOException | ConfigInvalidException e) {
      LOG.error("Loading configuration from {} failed", path, e);
      throw new RuntimeException(GET_CONFIG_FAILED);
    }
  }

  /**
   * Returns the live, shared config. Edits are visible to every holder but are written to disk
   * only by save().
   */
  public FileBasedConfig get() {
    return config;
  }

  public void save(ConsoleUI ui) {
    try {
      config.save();
    } catch (IOException e) {
      // ui may be null outside interactive init. The failure is logged and rethrown either way.
      if (ui != null) {
        ui.error(SAVE_CONFIG_FAILED);
      }

      LOG.error(SAVE_CONFIG_FAILED, e);
      throw new RuntimeException(SAVE_CONFIG_FAILED, e);
    }
  }
}
