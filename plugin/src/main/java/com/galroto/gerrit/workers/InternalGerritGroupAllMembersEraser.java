/*
 * Removes every direct member of an internal group from the review database. It records each
 * removal in the member audit table as the site admin, then evicts each removed account from the
 * account cache. apply loads the member rows and hands them to writeAudits before deleting them,
 * so an exception while auditing leaves the memberships in place. Failures are logged and reported
 * as an absent result instead of being thrown.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.common.base.Optional;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupMember;
import com.google.gerrit.reviewdb.client.AccountGroupMemberAudit;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountCache;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalGerritGroupAllMembersEraser {

  private final static Logger LOG = LoggerFactory.getLogger(InternalGerritGroupAllMembersEraser.class);
  private final AccountCache accountCache;
  private final SiteAdminUserProvider adminProvider;
  
  @Inject
  InternalGerritGroupAllMembersEraser(final AccountCache accountCache, 
                              final SiteAdminUserProvider adminProvider)
  { 
    this.accountCache=accountCache;
    this.adminProvider=adminProvider;
  }
  
  public Optional<AccountGroup> apply(final ReviewDb db, final AccountGroup group){
    try{
      List<AccountGroupMember> members =
            db.accountGroupMembers()
              .byGroup(group.getId())
              .toList();
      
      // A group with no members is returned unchanged, with no audit, delete or eviction calls.
      if(members.isEmpty()){
        return Optional.of(group);
      }
      
      writeAudits(db, members);
      db.accountGroupMembers().delete(members);
      // Eviction follows the delete, so later lookups of these accounts reload from the database.
      for (AccountGroupMember m : members) {
        accountCache.evict(m.getAccountId());
      }
      
      return Optional.of(group);
    }catch(OrmException | IOException e){
      logErrorWhileMembersWereRemoved(e);
      return Optional.absent();
    }
    
  }
  
  private void writeAudits(ReviewDb db,
      Collection<AccountGroupMember> toBeRemoved) throws OrmException {
    IdentifiedUser admin = adminProvider.get();
    Account.Id me = admin.getAccountId();
    List<AccountGroupMemberAudit> auditUpdates = new LinkedList<AccountGroupMemberAudit>();
    List<AccountGroupMemberAudit> auditInserts = new LinkedList<AccountGroupMemberAudit>();
    // Each member gets exactly one audit change. Its first active audit row is closed with the
    // admin and the current time; if no row is active, a new row is inserted already marked as a
    // legacy removal.
    for (AccountGroupMember m : toBeRemoved) {
      AccountGroupMemberAudit audit = null;
      for (AccountGroupMemberAudit a : db.accountGroupMembersAudit()
          .byGroupAccount(m.getAccountGroupId(), m.getAccountId())) {
        if (a.isActive()) {
          audit = a;
          break;
        }
      }
      if (audit != null) {
        audit.removed(me, TimeUtil.nowTs());
        auditUpdates.add(audit);
      } else {
        audit = new AccountGroupMemberAudit(m, me, TimeUtil.nowTs());
        audit.removedLegacy();
        auditInserts.add(audit);
      }
    }
    // Updates and inserts are each sent as one batch after the loop, and either list may be empty.
    db.accountGroupMembersAudit().update(auditUpdates);
    final List<AccountGroupMemberAudit> entities = auditInserts;
    db.accountGroupMembersAudit().insert(entities);
  }
  
  private void logErrorWhileMembersWereRemoved(final Exception e){
    LOG.error("Exception was thrown while group memebers were removed", e);
  }

}
