// Stands in for the patched Gerrit host: the host's own push report lines, the change URL under
// the canonical web URL followed by the cropped subject.
package com.google.gerrit.server.git;

import com.google.gerrit.server.ChangeUtil;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class DefaultChangeReportFormatter implements ChangeReportFormatter {
  private final Provider<String> canonicalWebUrl;

  @Inject
  DefaultChangeReportFormatter(@CanonicalWebUrl Provider<String> canonicalWebUrl) {
    this.canonicalWebUrl = canonicalWebUrl;
  }

  @Override
  public String newChange(Input input) {
    return formatChangeUrl(input);
  }

  @Override
  public String changeUpdated(Input input) {
    return formatChangeUrl(input);
  }

  @Override
  public String changeClosed(Input input) {
    return String.format("change %s closed", changeUrl(input));
  }

  private String formatChangeUrl(Input input) {
    StringBuilder m = new StringBuilder()
        .append("  ").append(changeUrl(input))
        .append(" ").append(ChangeUtil.cropSubject(input.subject()));
    if (Boolean.TRUE.equals(input.isEdit())) {
      m.append(" [EDIT]");
    }
    if (Boolean.TRUE.equals(input.isDraft())) {
      m.append(" [DRAFT]");
    }
    return m.toString();
  }

  private String changeUrl(Input input) {
    return canonicalWebUrl.get() + input.change().getChangeId();
  }
}
