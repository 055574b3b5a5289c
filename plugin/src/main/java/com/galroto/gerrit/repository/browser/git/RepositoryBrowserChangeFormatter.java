/*
 * Chooses, on each call, between the code-browser formatter and Gerrit's
 * DefaultChangeReportFormatter for push reports, using params.isUseInternalCodeBrowser(). The flag
 * is read every time rather than once at construction, so the choice is not fixed when this object
 * is injected.
 */
package com.galroto.gerrit.repository.browser.git;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.google.gerrit.server.git.ChangeReportFormatter;
import com.google.gerrit.server.git.DefaultChangeReportFormatter;
import com.google.inject.Inject;

public class RepositoryBrowserChangeFormatter implements ChangeReportFormatter {

  private final TeamForgeScmAdapterParametersCache params;
  private final DefaultChangeReportFormatter defFormatter;
  private final CodeBrowserChangeReportFormatter formatter;

  @Inject
  RepositoryBrowserChangeFormatter(TeamForgeScmAdapterParametersCache params,
      DefaultChangeReportFormatter defFormatter,
      CodeBrowserChangeReportFormatter formatter) {

    this.params = params;
    this.defFormatter = defFormatter;
    this.formatter = formatter;
  }

  @Override
  public String newChange(ChangeReportFormatter.Input input) {
    // All three report methods repeat this same test, so keep them in step when a new report kind
    // is added.
    if (params.isUseInternalCodeBrowser()) {
      return formatter.newChange(input);
    } else {
      return defFormatter.newChange(input);
    }
  }

  @Override
  public String changeUpdated(ChangeReportFormatter.Input input) {
    if (params.isUseInternalCodeBrowser()) {
      return formatter.changeUpdated(input);
    } else {
      return defFormatter.changeUpdated(input);
    }
  }

  @Override
  public String changeClosed(ChangeReportFormatter.Input input) {
    if (params.isUseInternalCodeBrowser()) {
      return formatter.changeClosed(input);
    } else {
      return defFormatter.changeClosed(input);
    }
  }

}
