package com.galroto.gerrit.providers;

import com.google.common.base.Optional;

/**
 * Provides information about where CodeBrowser is placed in TeamForge.
 */
public interface TeamForgeCodeBrowserPathProvider {

  /**
   * Absent when the TeamForge version has no CodeBrowser path to link to.
   */
  Optional<String> get();

}
