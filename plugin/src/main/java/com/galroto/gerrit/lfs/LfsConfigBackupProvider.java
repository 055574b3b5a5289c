/*
 * Loads a backed-up LFS configuration from the site's etc directory, using one file per migration
 * status. The assisted Factory supplies the status, and its string form ends the file name. Each
 * get() reads the file anew. getBackupFileName reports the same path.
 */
package com.galroto.gerrit.lfs;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LfsConfigBackupProvider implements Provider<FileBasedConfig> {

  public interface Factory {

    LfsConfigBackupProvider create(final LfsMigrationStatusProvider.Status status);
  }
  private static final Logger LOG = LoggerFactory.getLogger(LfsConfigBackupProvider.class);

  private final Path path;

  @Inject
  LfsConfigBackupProvider(final SitePaths site,
      @Assisted final LfsMigrationStatusProvider.Status status) {
    // For a status whose string form is S, the file is etc/lfs.config.backup_S under the site.
    this.path = Paths.get(site.etc_dir.toString(), "lfs.config.backup_" + status);
  }

  @Override
  public FileBasedConfig get() {
    final FileBasedConfig config = new FileBasedConfig(path.toFile(), FS.DETECTED);
    try {
      config.load();
      return config;
    } catch (IOException | ConfigInvalidException e) {
      LOG.error("Loading configuration from {} failed", path, e);
      return null;
    }
  }

  public String getBackupFileName() {
    return this.path.toString();
  }
}
