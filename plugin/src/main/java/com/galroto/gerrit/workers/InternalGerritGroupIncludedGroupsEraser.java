/*
 * apply reads the include rows and has writeAudits close their audits before deleting them. It
 * then evicts cache entries for both directions of each removed link. Database errors are logged
 * and turned into an absent result, and a group with no included groups is returned without any
 * writes.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.common.base.Optional;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupById;
import com.google.gerrit.reviewdb.client.AccountGroupByIdAud;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupIncludeCache;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the included-group rows stored for a group, closes their active audit rows and evicts
 * the related include-cache entries.
 */
public class InternalGerritGroupIncludedGroupsEraser {
  
  private final static Logger LOG = LoggerFactory.getLogger(InternalGerritGroupIncludedGroupsEraser.class);
  private final GroupIncludeCache groupIncludeCache;
  private final SiteAdminUserProvider adminProvider;
  
  @Inject
  InternalGerritGroupIncludedGroupsEraser(final GroupIncludeCache groupIncludeCache, 
                                        final SiteAdminUserProvider adminProvider)
  {
    this.groupIncludeCache=groupIncludeCache;
    this.adminProvider=adminProvider;
  }
  
  public Optional<AccountGroup> apply(final ReviewDb db, final AccountGroup group){
    try{
      List<AccountGroupById> groups =
          db.accountGroupById()
            .byGroup(group.getId())
            .toList();
      if(groups.isEmpty()){
        return Optional.of(group);
      }
      
      writeAudits(db,groups);
      // Deletion comes after the audit update, so an OrmException during auditing leaves the
      // include rows in place.
      db.accountGroupById().delete(groups);
      // The parent-group list of each removed subgroup is evicted. After the loop this group's own
      // subgroup list is evicted once, since both ends of every link changed.
      for (AccountGroupById g : groups) {
        groupIncludeCache.evictParentGroupsOf(g.getIncludeUUID());
      }
      groupIncludeCache.evictSubgroupsOf(group.getGroupUUID());
      
      return Optional.of(group);
    }catch(OrmException e){
      logErrorWhileIncludedGroupsWereRemoved(e);
      return Optional.absent();
    }
    
  }
  
  private void writeAudits(ReviewDb db, Collection<AccountGroupById> toBeRemoved)
      throws OrmException {
    IdentifiedUser admin = adminProvider.get();
    Account.Id me = admin.getAccountId();
    List<AccountGroupByIdAud> auditUpdates = new LinkedList<AccountGroupByIdAud>();
    // Only includes that have an active audit row get it closed, with the admin and the current
    // time. Unlike member removal, no new audit row is inserted when none is active.
    for (AccountGroupById g : toBeRemoved) {
      AccountGroupByIdAud audit = null;
      for (AccountGroupByIdAud a : db.accountGroupByIdAud()
          .byGroupInclude(g.getGroupId(), g.getIncludeUUID())) {
        if (a.isActive()) {
          audit = a;
          break;
        }
      }
      if (audit != null) {
        audit.removed(me, TimeUtil.nowTs());
        auditUpdates.add(audit);
      }
    }
    // One batched update after the loop; the list is empty when no include had an active audit
    // row.
    db.accountGroupByIdAud().update(auditUpdates);
  }
  
  private void logErrorWhileIncludedGroupsWereRemoved(final Exception e){
    LOG.error("Exception was thrown while included groups were removed", e);
  }

}
