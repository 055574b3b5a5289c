/*
 * Code browser path provider whose get always returns the fixed path below.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;

public class TeamForgeCodeBrowserPathProvider16x implements TeamForgeCodeBrowserPathProvider {
      private static final String CODE_BROWSER_DEFAULT_PATH = "/ctf/code/git/";

      @Override
      public Optional<String> get() {
            return Optional.of(CODE_BROWSER_DEFAULT_PATH);
      }
}
