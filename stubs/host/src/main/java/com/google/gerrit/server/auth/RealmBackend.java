// Stands in for the patched Gerrit host: a realm contributed by a plugin for its own account domain.
package com.google.gerrit.server.auth;

import com.google.gerrit.extensions.client.AccountFieldName;

public interface RealmBackend {
  /** The account domain this realm answers for, as {@link AuthBackend#getDomain()}. */
  String getDomain();

  /** Whether users of this domain may edit the given account field in Gerrit. */
  boolean allowsEdit(AccountFieldName field);
}
