/*
 * Makes an account a member of the group given by SiteAdminGroupProvider if it is not one already.
 * ensure first checks the cached AccountState and only falls through to the synchronized doEnsure,
 * which checks ReviewDb again before writing an audit row and a membership row and evicting the
 * account from AccountCache.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupMember;
import com.google.gerrit.reviewdb.client.AccountGroupMemberAudit;
import com.google.gerrit.reviewdb.server.AccountGroupMemberAccess;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;

/**
 * Ensures that the integration user is a member of the site admin group and so has the
 * administrateServer capability.
 */
@Singleton
public class AdministrateServerCapabilityEnsurer {
  private final AccountCache accountCache;
  private final SchemaFactory<ReviewDb> dbFactory;
  private final SiteAdminGroupProvider siteAdminGroupProvider;

  @Inject
  AdministrateServerCapabilityEnsurer(
      AccountCache accountCache,
      SchemaFactory<ReviewDb> dbFactory,
      SiteAdminGroupProvider siteAdminGroupProvider) {
    this.dbFactory = dbFactory;
    this.accountCache = accountCache;
    this.siteAdminGroupProvider = siteAdminGroupProvider;
  }

  /**
   * Null internal groups count as not a member, so such accounts always reach the database check.
   */
  public void ensure(AccountState accountState) {
    if ((accountState.getInternalGroups() != null)
        && accountState.getInternalGroups().contains(siteAdminGroupProvider.getUUID())) {
      return;
    }

    doEnsure(accountState);
  }

  /**
   * Synchronized because two callers may both pass the cache check; the lock on this singleton
   * makes the second one find the row the first one inserted.
   */
  private synchronized void doEnsure(AccountState accountState) {
    Account.Id accountId = accountState.getAccount().getId();
    AccountGroup.Id groupId = siteAdminGroupProvider.getId();
    AccountGroupMember.Key key = new AccountGroupMember.Key(accountId, groupId);
    AccountGroupMember member = new AccountGroupMember(key);

    try (ReviewDb db = dbFactory.open()) {
      AccountGroupMemberAccess accountGroupMembers = db.accountGroupMembers();

      // A database re-check, since the cached state can lag behind ReviewDb; an existing row means
      // nothing is written.
      AccountGroupMember currentMember = accountGroupMembers.get(key);
      if (currentMember != null && currentMember.getKey().equals(key)) {
        return;
      }

      // The audit row records the account itself as the one adding the membership, and it is
      // written before the membership row.
      db.accountGroupMembersAudit()
          .insert(
              Collections.singleton(
                  new AccountGroupMemberAudit(member, accountId, TimeUtil.nowTs())));
      accountGroupMembers.insert(Collections.singleton(member));

      // Without eviction the cached AccountState would still lack the group, and every ensure call
      // would keep opening the database.
      accountCache.evict(member.getAccountId());
    } catch (OrmException | IOException e) {
      // Both failure types become unchecked, and the try-with-resources has already closed the
      // database.
      throw new RuntimeException(
          "Cannot add integration user to 'administrateServer' capability", e);
    }
  }
}
