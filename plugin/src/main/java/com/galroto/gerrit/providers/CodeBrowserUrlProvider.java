/*
 * Builds once, from the TeamForge base URL, the root URL of its code browser and returns that same
 * string on every get().
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class CodeBrowserUrlProvider implements Provider<String> {
  static final String ROOT = "ctf/code/git";
  private final String url;

  @Inject
  CodeBrowserUrlProvider(@TeamForgeUrl String teamForgeUrl) {
    StringBuilder sb = new StringBuilder(teamForgeUrl);
    // A slash is added only when missing, so both "x" and "x/" give "x/ctf/code/git".
    if (!teamForgeUrl.endsWith("/")) {
      sb.append("/");
    }
    this.url = sb.append(ROOT).toString();
  }

  @Override
  public String get() {
    return url;
  }
}
