// Stands in for the patched Gerrit host: groups a plugin offers as reviewer groups.
package com.google.gerrit.server.account;

import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.server.project.ProjectControl;

import java.util.Collection;

public interface ReviewersGroupBackend extends GroupMembersRetrieval {
  /** Groups whose name starts with {@code name}; {@code project} may be null. */
  Collection<GroupReference> suggestReviewersGroup(String name, ProjectControl project);
}
