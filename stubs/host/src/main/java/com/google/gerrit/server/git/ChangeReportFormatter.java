// Stands in for the patched Gerrit host: formats the lines a push reports for each change.
package com.google.gerrit.server.git;

import com.google.gerrit.reviewdb.client.Change;

public interface ChangeReportFormatter {
  interface Input {
    Change change();

    String subject();

    Boolean isDraft();

    Boolean isEdit();
  }

  String newChange(Input input);

  String changeUpdated(Input input);

  String changeClosed(Input input);
}
