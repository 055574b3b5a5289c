// Stands in for the patched Gerrit host: resolves the accounts of a group that a plugin owns, for
// one project.
package com.google.gerrit.server.account;

import com.google.gerrit.common.errors.NoSuchGroupException;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.NoSuchProjectException;

import java.util.Set;

public interface GroupMembersRetrieval {
  boolean handles(AccountGroup.UUID group);

  Set<Account> get(AccountGroup.UUID group, Project.NameKey project)
      throws NoSuchGroupException, NoSuchProjectException;
}
