package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.account.GroupCache;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.group.CreateGroup;
import com.google.gerrit.server.group.GroupJson;
import com.google.gerrit.server.group.GroupsCollection;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.gerrit.server.validators.GroupCreationValidationListener;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Create-group action run as the site admin. It is wired with IntegrationUserPerformAddMembers, so
 * initial members are also added as that user.
 */
public class IntegrationUserPerformCreateGroup extends CreateGroup{
  
  /**
   * Assisted-inject factory. The group name is the only per-call argument; everything else comes
   * from the injector.
   */
  public interface Factory {
    IntegrationUserPerformCreateGroup create(String name);
  }
  
  @Inject
  IntegrationUserPerformCreateGroup(SiteAdminUserProvider selfProvider, 
                                  ReviewDb db,
                                  @GerritPersonIdent PersonIdent serverIdent, 
                                  GroupCache groupCache, 
                                  GroupsCollection groups,
                                  GroupJson groupJson,
                                  DynamicSet<GroupCreationValidationListener> groupCreationValidationListeners,
                                  IntegrationUserPerformAddMembers addMembers,
                                  SystemGroupBackend systemGroupBackend,
                                  @GerritServerConfig Config cfg,
                                  @Assisted String groupName) {
    // The order differs from this constructor's parameters: the superclass takes serverIdent
    // before db.
    super(selfProvider, serverIdent, db, groupCache, groups, groupJson, groupCreationValidationListeners, 
          addMembers, systemGroupBackend, cfg, groupName);
  }
  
}
