/*
 * Builds the "project~branch~changeId" string that identifies a change uniquely, with each part
 * URL-encoded and the branch reduced to its short name by RefNames.shortName.
 */
package com.galroto.gerrit.converters;

import com.google.common.base.Joiner;
import com.google.gerrit.extensions.restapi.Url;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.inject.Singleton;

@Singleton
public class ToUniqueChangeIdConverter {

  public String getChangeId(ChangeAttribute change) {
    return getChangeId(change.project, change.branch, change.id);
  }

  public String getChangeId(String project, String branch, String changeId) {
    return Joiner
        .on('~')
        .join(
            Url.encode(project), 
            Url.encode(RefNames.shortName(branch)),
            Url.encode(changeId));
  }

  public String getChangeIdForEmail(String project, String branch, String changeId) {
    // Project and branch are encoded here and encoded again inside getChangeId, while the change
    // id is encoded only once. For example, "a/b" becomes "a%2Fb" and then "a%252Fb".
    return getChangeId(Url.encode(project), Url.encode(RefNames.shortName(branch)), changeId);
  }

  public String getChangeId(Change change) {
    // getDest().getShortName() already gives the short branch name, and shortName in the overload
    // leaves such a name unchanged.
    return getChangeId(
        change.getProject().get(),
        change.getDest().getShortName(),
        change.getKey().get());
  }
}
