/*
 * Builds one AddMembers action when this provider is injected, calling its non-public constructor
 * with the site-admin provider in the user slot and the injected services after it. That single
 * instance is then handed out by get(). Any reflective failure escapes the constructor as
 * ReflectiveOperationException, so injection of this provider fails instead of yielding a null
 * action.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.audit.AuditService;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountLoader;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AccountResolver;
import com.google.gerrit.server.account.AccountsCollection;
import com.google.gerrit.server.config.AuthConfig;
import com.google.gerrit.server.group.AddMembers;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.lang.reflect.Constructor;

/**
 * Add-members action whose acting user is the site admin from SiteAdminUserProvider, whoever the
 * caller is.
 */
public class IntegrationUserPerformAddMembers implements Provider<AddMembers> {
  /**
   * Set once in the constructor and never replaced, so every caller of get() shares this object.
   */
  private final AddMembers addMembers;

  @Inject
  IntegrationUserPerformAddMembers(SiteAdminUserProvider self,
                        AccountManager accountManager,
                        AuthConfig authConfig,
                        AccountsCollection accounts,
                        AccountResolver accountResolver,
                        AccountCache accountCache,
                        AccountLoader.Factory infoFactory,
                        Provider<ReviewDb> db,
                        AuditService auditService) throws ReflectiveOperationException {
    // Stock 2.14's AddMembers constructor is package-private, so it is called reflectively.
    Constructor<?> ctor = AddMembers.class.getDeclaredConstructors()[0];
    // Without this, newInstance on a non-public constructor throws IllegalAccessException.
    ctor.setAccessible(true);
    // Arguments are positional: their order and types must match the first declared constructor
    // exactly, or newInstance throws IllegalArgumentException.
    addMembers = (AddMembers) ctor.newInstance(self, accountManager, authConfig, accounts,
        accountResolver, accountCache, infoFactory, db, auditService);
  }

  @Override
  public AddMembers get() {
    // No new action is built here; repeated calls return the same instance.
    return addMembers;
  }
}
