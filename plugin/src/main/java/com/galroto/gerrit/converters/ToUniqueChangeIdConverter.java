/*
 * Builds change identifiers of the form project~branch~changeId, with each part URL-encoded and
 * the branch shortened by RefNames.shortName. For example, "a/b", "refs/heads/master" and "I12"
 * give "a%2Fb~master~I12".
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
    return Joiner.on('~').join(Url.encode(project), Url.encode(RefNames.shortName(branch)), Url.encode(changeId));
  }

  public String getChangeIdForEmail(String project, String branch, String changeId) {
    // Project and branch are encoded here and again in the overload, so "a/b" becomes "a%252Fb",
    // while the change id is encoded only once.
    return getChangeId(Url.encode(project), Url.encode(RefNames.shortName(branch)), changeId);
  }

  public String getChangeId(Change change) {
    return getChangeId(change.getProject().get(), change.getDest().getShortName(), change.getKey().get());
  }
}
