package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.audit.AuditService;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountLoader;
import com.google.gerrit.server.account.AccountsCollection;
import com.google.gerrit.server.group.AddMembers;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Add-members action whose acting user is the site admin from SiteAdminUserProvider, whoever the
 * caller is.
 */
public class IntegrationUserPerformAddMembers extends AddMembers {
  
  @Inject
  IntegrationUserPerformAddMembers(SiteAdminUserProvider self,
                        AccountsCollection accounts,
                        AccountCache accountCache,
                        AccountLoader.Factory infoFactory,
                        Provider<ReviewDb> db,
                        AuditService auditService) {
    super(self, accounts, accountCache, infoFactory, db, auditService);
  }

}
