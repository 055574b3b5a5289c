// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.common.base.Strings;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User name and password of a remote from {@code [remote "<name>"]} of the site's
 * etc/secure.config, read again whenever the file has changed.
 */
public class AutoReloadSecureCredentialsFactoryDecorator implements CredentialsFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(AutoReloadSecureCredentialsFactoryDecorator.class);

  private final FileBasedConfig secure;

  @Inject
  AutoReloadSecureCredentialsFactoryDecorator(SitePaths site) {
    secure = new FileBasedConfig(site.secure_config.toFile(), FS.DETECTED);
    reload();
  }

  private void reload() {
    try {
      secure.load();
    } catch (IOException | ConfigInvalidException e) {
      LOG.error("Cannot read {}", secure.getFile(), e);
    }
  }

  @Override
  public synchronized CredentialsProvider create(String remoteName) {
    if (secure.isOutdated()) {
      reload();
    }
    String user = secure.getString("remote", remoteName, "username");
    String pass = secure.getString("remote", remoteName, "password");
    if (Strings.isNullOrEmpty(user) && Strings.isNullOrEmpty(pass)) {
      return null;
    }
    return new UsernamePasswordCredentialsProvider(Strings.nullToEmpty(user),
        Strings.nullToEmpty(pass));
  }
}
