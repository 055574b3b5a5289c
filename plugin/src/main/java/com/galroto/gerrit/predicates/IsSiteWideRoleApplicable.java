/*
 * Decides whether a site-wide role applies to a project of a given access level: a role fails only
 * when it prevents inheritance and the project is private.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.objects.AccessLevel;

import java.util.function.Predicate;

public class IsSiteWideRoleApplicable implements Predicate<RoleSoapRow> {

  private final boolean isNotPrivate;

  public IsSiteWideRoleApplicable(AccessLevel projAccessLevel) {
    this.isNotPrivate =  AccessLevel.PRIVATE != projAccessLevel;
  }

  @Override
  public boolean test(RoleSoapRow role) {
    return !(role.getPreventInheritance() && !isNotPrivate);
  }
}
