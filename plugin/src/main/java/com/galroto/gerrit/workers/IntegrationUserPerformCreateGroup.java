/*
 * Builds a CreateGroup for one group name, given through the assisted Factory, by calling its
 * non-public constructor. Its add-members step is the shared instance from
 * IntegrationUserPerformAddMembers, and its user is the site-admin provider. apply only forwards
 * the resource and input to that CreateGroup and returns its GroupInfo. Callers obtain instances
 * through Factory, since the name cannot come from the injector.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.extensions.api.groups.GroupInput;
import com.google.gerrit.extensions.common.GroupInfo;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.TopLevelResource;
import com.google.gerrit.extensions.restapi.UnprocessableEntityException;
import com.google.gwtorm.server.OrmException;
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

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Create-group action run as the site admin. It is wired with IntegrationUserPerformAddMembers, so
 * initial members are also added as that user.
 */
public class IntegrationUserPerformCreateGroup {
  /**
   * Fixed at construction and bound to the groupName this instance was created with.
   */
  private final CreateGroup createGroup;
  
  /**
   * Assisted-inject factory. The group name is the only per-call argument; everything else comes
   * from the injector.
   */
  public interface Factory {
    /**
     * The name becomes the last CreateGroup constructor argument, after the injected services.
     */
    IntegrationUserPerformCreateGroup create(String name);
  }
  
  /**
   * Each Factory.create call runs this constructor and so builds a fresh CreateGroup. Reflection
   * errors propagate and abort the create call.
   */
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
                                  @Assisted String groupName) throws ReflectiveOperationException {
    // The order differs from this constructor's parameters: CreateGroup takes serverIdent
    // before db. Its constructor is package-private in stock 2.14, so it is called reflectively.
    Constructor<?> ctor = CreateGroup.class.getDeclaredConstructors()[0];
    // Needed because the constructor is not public; otherwise newInstance throws
    // IllegalAccessException.
    ctor.setAccessible(true);
    // addMembers.get() is evaluated here, so the CreateGroup holds the provider's single shared
    // AddMembers. A mismatch with the declared parameter list throws IllegalArgumentException.
    createGroup = (CreateGroup) ctor.newInstance(selfProvider, serverIdent, db, groupCache, groups, groupJson, groupCreationValidationListeners, 
          addMembers.get(), systemGroupBackend, cfg, groupName);
  }

  /**
   * Each checked exception from CreateGroup.apply reaches the caller unchanged; nothing is caught
   * or translated here.
   */
  public GroupInfo apply(TopLevelResource resource, GroupInput input) throws AuthException,
      BadRequestException, UnprocessableEntityException, ResourceConflictException, OrmException,
      IOException {
    // Pure delegation: validation, creation and member addition all happen inside CreateGroup.
    return createGroup.apply(resource, input);
  }
  
}
