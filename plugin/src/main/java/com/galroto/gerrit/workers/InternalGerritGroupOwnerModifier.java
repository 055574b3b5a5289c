/*
 * Changes the owner group of an internal group by storing the new owner UUID in the review
 * database and evicting the group from GroupCache. A failed write is logged and yields absent.
 */
package com.galroto.gerrit.workers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.GroupCache;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalGerritGroupOwnerModifier {
  
  private final static Logger LOG = LoggerFactory.getLogger(InternalGerritGroupOwnerModifier.class);
  private final GroupCache groupCache;
  
  @Inject
  InternalGerritGroupOwnerModifier(final GroupCache groupCache)
  { 
    this.groupCache=groupCache;
  }
  
  public Optional<AccountGroup> setOwner(final ReviewDb db, final AccountGroup group, final AccountGroup.UUID owner){
    // Because && binds tighter than ||, this is true when both UUIDs are non-null and equal, or
    // when both are null. A null owner given while an owner is set falls through and clears it.
    if (group.getOwnerGroupUUID() != null
        && group.getOwnerGroupUUID().equals(owner) || group.getOwnerGroupUUID() == null && owner == null) {
      return Optional.of(group);
    }

    group.setOwnerGroupUUID(owner);

    try {
      db.accountGroups().update(Collections.singleton(group));
      groupCache.evict(group);
      return Optional.of(group);
    } catch (IOException | OrmException e) {
      logExceptionDuringOwnerShipModification(e);
      return Optional.absent();
    }
  }
  
  private void logExceptionDuringOwnerShipModification(final Exception e){
    LOG.error("Exception was throw during group ownership change", e);
  }

}
