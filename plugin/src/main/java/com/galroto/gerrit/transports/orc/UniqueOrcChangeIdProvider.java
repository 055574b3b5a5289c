/*
 * Builds an id from the change id, the short branch name and the project joined by '~'; for
 * example, I12, refs/heads/master and proj give I12~master~proj.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.data.ChangeAttribute;

public class UniqueOrcChangeIdProvider {

  public String get(ChangeAttribute change) {
    return get(change.id, change.branch, change.project);
  }

  @VisibleForTesting
  public String get(String changeId, String branch, String project) {
    return Joiner.on('~').join(changeId, RefNames.shortName(branch), project);
  }
}
