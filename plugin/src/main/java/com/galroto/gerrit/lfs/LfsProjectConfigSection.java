/*
 * Reads one lfs subsection from a shared JGit Config on every call, so values reflect the config
 * as it is now rather than a snapshot. Sizes go through getLong, booleans through getBoolean, and
 * strings are wrapped unchanged.
 */
package com.galroto.gerrit.lfs;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.eclipse.jgit.lib.Config;

/**
 * One [lfs "namespace"] section of the LFS config. Every value is absent when its key is not set.
 */
public class LfsProjectConfigSection {
  /**
   * Package-private so that LfsProjectsConfig lists the lfs subsections under the same section
   * name.
   */
  static final String LFS = "lfs";
  static final String KEY_ENABLED = "enabled";
  static final String KEY_READ_ONLY = "readOnly";
  static final String KEY_MAX_OBJECT_SIZE = "maxObjectSize";
  static final String KEY_BACKEND = "backend";

  private final Config cfg;
  private final String namespace;

  public LfsProjectConfigSection(Config cfg, String namespace) {
    this.cfg = cfg;
    this.namespace = namespace;
  }

  public String getNamespace() {
    return namespace;
  }

  public Optional<Boolean> isEnabled() {
    return getBoolean(KEY_ENABLED);
  }

  public Optional<Boolean> isReadOnly() {
    return getBoolean(KEY_READ_ONLY);
  }

  public Optional<Long> getMaxObjectSize() {
    return getLong(cfg.getString(LFS, namespace, KEY_MAX_OBJECT_SIZE));
  }

  public Optional<String> getBackend() {
    return Optional.fromNullable(cfg.getString(LFS, namespace, KEY_BACKEND));
  }

  /**
   * Returns the unparsed text, for example "10m" where getMaxObjectSize gives 10485760.
   */
  public Optional<String> getRawMaxObjectSize() {
    return Optional.fromNullable(cfg.getString(LFS, namespace, KEY_MAX_OBJECT_SIZE));
  }

  /**
   * Parses a size as git config does, with an optional k, m or g suffix ("10m"). Blank or
   * unparsable values are absent.
   */
  public static Optional<Long> getLong(String value) {
    if (Strings.isNullOrEmpty(value) || value.trim().isEmpty()) {
      return Optional.absent();
    }
    // A throwaway JGit Config reuses its size parsing: "10m" becomes 10485760 and " 5k " trims to
    // 5120. The default 0 is never returned, because the value was set just before.
    Config parser = new Config();
    parser.setString(LFS, null, KEY_MAX_OBJECT_SIZE, value.trim());
    try {
      return Optional.of(parser.getLong(LFS, null, KEY_MAX_OBJECT_SIZE, 0));
    } catch (IllegalArgumentException e) {
      return Optional.absent();
    }
  }

  private Optional<Boolean> getBoolean(String key) {
    // Only a key that is present counts, so the false default never stands in for an unset key.
    if (cfg.getString(LFS, namespace, key) == null) {
      return Optional.absent();
    }
    return Optional.of(cfg.getBoolean(LFS, namespace, key, false));
  }
}
