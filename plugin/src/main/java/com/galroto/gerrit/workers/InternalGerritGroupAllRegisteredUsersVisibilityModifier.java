/*
 * Sets the visible-to-all flag of an internal group, writes the change to the review database and
 * evicts the group from GroupCache so readers reload it.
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

public class InternalGerritGroupAllRegisteredUsersVisibilityModifier {

  private final static Logger LOG = LoggerFactory.getLogger(InternalGerritGroupAllRegisteredUsersVisibilityModifier.class);
  private final GroupCache groupCache;
  
  @Inject
  InternalGerritGroupAllRegisteredUsersVisibilityModifier(final GroupCache groupCache)
  { 
    this.groupCache=groupCache;
  }
  
  public Optional<AccountGroup> setVisible(final ReviewDb db, 
                                         final AccountGroup group,
                                         final boolean visible)
  {
    // The flag already has the requested value, so nothing is written and the group is returned as
    // present.
    if (group.isVisibleToAll() == visible) {
      return Optional.of(group);
    }
    // The flag is set on the caller's object before the write; if the update then fails, the
    // caller gets absent while the object still holds the new value.
    group.setVisibleToAll(visible);
    try {
      db.accountGroups().update(Collections.singleton(group));
      groupCache.evict(group);
      return Optional.of(group);
    } catch (IOException | OrmException e) {
      logExceptionDuringVisibilityModification(e);
      return Optional.absent();
    }
  }
  
  private void logExceptionDuringVisibilityModification(final Exception e){
    LOG.error("Exception was throw during group visibility change", e);
  }

}
