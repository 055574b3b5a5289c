/*
 * Wraps a role from the SOAP API for one user class of the default access permissions. Id, project
 * and role type pass straight through from the role, while the title is derived from the user
 * class number kept beside it. Two instances are equal when both the role id and the user class
 * match.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.util.Objects;

/**
 * A role given to a whole user class by a project's default access permissions. Its title names the
 * user class (1 anonymous, 2 registered, 3 non-restricted, 4 direct project members), which is
 * how DefaultAccessPermissionsGroupReferenceDataProvider finds the Gerrit group for it.
 */
public class DefaultAccessPermissionsRoleData implements TeamForgeRoleData {
  /**
   * These four numbers are the only user classes that yield a title; any other number maps to
   * null.
   */
  private static final ImmutableMap<Integer, String> TITLES = ImmutableMap.of(
      1, "Default Access: Anonymous Users",
      2, "Default Access: Registered Users",
      3, "Default Access: Non-restricted Users",
      4, "Default Access: Direct Project Members");

  private final RoleSoapDO role;
  private final String userClass;

  public DefaultAccessPermissionsRoleData(RoleSoapDO role, String userClass) {
    this.role = role;
    this.userClass = userClass;
  }

  /**
   * Null for a number that is no user class.
   */
  public static String getDefaultAccessRoleTitle(int userClass) {
    return TITLES.get(userClass);
  }

  @Override
  public String getId() {
    return role.getId();
  }

  @Override
  public String getTitle() {
    // The value is trimmed before parsing, so " 2 " gives 2 and the registered-users title. Null,
    // blank, non-numeric or out-of-range classes give null.
    Integer number = userClass == null ? null : Ints.tryParse(userClass.trim());
    return number == null ? null : getDefaultAccessRoleTitle(number);
  }

  @Override
  public String getCreatedInProjectId() {
    return role.getProjectId();
  }

  @Override
  public String getRoleType() {
    return role.getRoleType();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DefaultAccessPermissionsRoleData)) {
      return false;
    }
    DefaultAccessPermissionsRoleData other = (DefaultAccessPermissionsRoleData) o;
    // hashCode hashes the same two values, which keeps it consistent with this equality.
    return Objects.equals(userClass, other.userClass) && Objects.equals(getId(), other.getId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), userClass);
  }
}
