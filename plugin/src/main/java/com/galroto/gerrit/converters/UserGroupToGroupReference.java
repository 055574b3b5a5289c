/*
 * Converts a user group row to a Gerrit GroupReference whose UUID and name both come from
 * GroupReferenceDataProvider.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Function;

@Singleton
public class UserGroupToGroupReference implements Function<UserGroupSoapRow, GroupReference> {

  private final GroupReferenceDataProvider accountGroupProvider;

  @Inject
  UserGroupToGroupReference(GroupReferenceDataProvider accountGroupProvider) {
    this.accountGroupProvider = accountGroupProvider;
  }

  @Override
  public GroupReference apply(UserGroupSoapRow input) {
    // The name is read before the UUID, but GroupReference takes the UUID first and the name
    // second.
    String name = accountGroupProvider.getName(input);
    AccountGroup.UUID uuid = accountGroupProvider.getUUID(input);
    return new GroupReference(uuid, name);
  }
}
