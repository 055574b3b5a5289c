/*
 * Reads the plugin's push limits and internal-ref switch from the plugin section of the Gerrit
 * server configuration, once, at construction, on top of what the base webhooks Configuration
 * loads. The change event transformers pass isIgnoreInternalRefs to the ref-prefix filter they
 * inherit.
 */
package com.galroto.gerrit.webhooks;

import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.config.PluginConfig;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.webhooks.Configuration;

/**
 * One instance is shared, so every transformer injected with it sees the same values.
 */
@Singleton
public class TeamForgeConfiguration extends Configuration {

  private static final int DEFAULT_MAX_PUSH_COMMITS_NO = 1000;
  private static final int DEFAULT_MAX_PUSH_PATHS_NO = 1000;
  private static final boolean DEFAULT_IGNORE_INTERNAL_REFS = true;

  private final int maxPushCommitsNo;
  private final int maxPushPathsNo;
  private final boolean ignoreInternalRefs;

  @Inject
  protected TeamForgeConfiguration(PluginConfigFactory config, @PluginName String pluginName) {
    super(config, pluginName);
    // Any key missing from the configuration falls back to the defaults above; for example, with
    // no maxPushCommitsNo entry the limit is 1000, and with no ignoreInternalRefs entry internal
    // refs are filtered.
    PluginConfig cfg = config.getFromGerritConfig(pluginName, true);
    maxPushCommitsNo = cfg.getInt("maxPushCommitsNo", DEFAULT_MAX_PUSH_COMMITS_NO);
    maxPushPathsNo = cfg.getInt("maxPushPathsNo", DEFAULT_MAX_PUSH_PATHS_NO);
    ignoreInternalRefs = cfg.getBoolean("ignoreInternalRefs", DEFAULT_IGNORE_INTERNAL_REFS);
  }

  public int getMaxPushCommitsNo() {
    return maxPushCommitsNo;
  }

  public int getMaxPushPathsNo() {
    return maxPushPathsNo;
  }

  public boolean isIgnoreInternalRefs() {
    return ignoreInternalRefs;
  }
}
