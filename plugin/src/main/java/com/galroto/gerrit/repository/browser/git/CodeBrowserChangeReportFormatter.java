/*
 * Builds the push-report text for new, updated and closed changes, giving each change two links:
 * one from the injected ReviewLinkProvider and one from GerritReviewLinkProvider. New and updated
 * changes both go through formatChangeUrl, so their text is identical. Closed changes use a
 * separate one-sentence form.
 */
package com.galroto.gerrit.repository.browser.git;

import com.galroto.gerrit.providers.GerritReviewLinkProvider;
import com.galroto.gerrit.providers.ReviewLinkProvider;
import com.google.gerrit.server.ChangeUtil;
import com.google.gerrit.server.git.ChangeReportFormatter;
import com.google.inject.Inject;

public class CodeBrowserChangeReportFormatter implements ChangeReportFormatter {

  private final ReviewLinkProvider linkProvider;
  private final GerritReviewLinkProvider gerritLinkProvider;

  @Inject
  CodeBrowserChangeReportFormatter(ReviewLinkProvider linkProvider,
      GerritReviewLinkProvider gerritLinkProvider) {
    this.linkProvider = linkProvider;
    this.gerritLinkProvider = gerritLinkProvider;
  }

  @Override
  public String newChange(ChangeReportFormatter.Input input) {
    return formatChangeUrl(input);
  }

  @Override
  public String changeUpdated(ChangeReportFormatter.Input input) {
    return formatChangeUrl(input);
  }

  @Override
  public String changeClosed(ChangeReportFormatter.Input input) {
    // The closed text has no draft or edit marker and, unlike formatChangeUrl, no trailing line
    // separator.
    return new StringBuilder().append("change [")
        .append(ChangeUtil.cropSubject(input.subject())).append("] was closed. See:")
        .append(System.lineSeparator()).append("   TeamForge - ")
        .append(linkProvider.get(input.change())).append(System.lineSeparator())
        .append("   Gerrit - ")
        .append(gerritLinkProvider.get(input.change())).toString();
  }

  /**
   * Example: a draft change with subject Fix build yields " * Fix build [DRAFT]:" followed by two
   * indented link lines, each ended by the platform line separator. The subject is shortened by
   * ChangeUtil.cropSubject first.
   */
  private String formatChangeUrl(ChangeReportFormatter.Input input) {
    StringBuilder message = new StringBuilder()
        .append(" * ")
        .append(ChangeUtil.cropSubject(input.subject()));

    // The draft and edit markers are checked independently, so both may appear, with draft first.
    if (input.isDraft()) {
      message.append(" [DRAFT]");
    }
    if (input.isEdit()) {
      message.append(" [EDIT]");
    }
    message.append(':').append(System.lineSeparator()).append("   TeamForge - ")
        .append(linkProvider.get(input.change())).append(System.lineSeparator())
        .append("   Gerrit - ")
        .append(gerritLinkProvider.get(input.change()))
        .append(System.lineSeparator());
    return message.toString();
  }
}
