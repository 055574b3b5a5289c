package com.galroto.gerrit.providers;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.gerrit.common.ProjectAccessUtil;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReplicationPermissionsEnsurer implements Callable<Void> {

  private static final Logger LOG = LoggerFactory
          .getLogger(ReplicationPermissionsEnsurer.class);
  /**
   * Only I/O errors and lock failures are retried. Any other exception ends the attempts at once
   * and goes to the catch in ensure().
   */
  private static final Predicate<Throwable> EXCEPTION =
          new Predicate<Throwable>() {
    @Override
    public boolean apply(final Throwable e) {
      return e instanceof IOException
              || e instanceof RepositoryConfigSaver.LockFailureException;
    }
  };

  /**
   * Evicted and read again on every attempt, so a retry never reuses the config from a failed one.
   */
  private final ProjectCache projectCache;
  private final ReplicationMode replicationMode;
  /**
   * Writes the changed config, and its LockFailureException is one of the two errors that trigger
   * a retry.
   */
  private final RepositoryConfigSaver configSaver;
  /**
   * Supplies the UUID and name of the group that receives every rule built here.
   */
  private final SiteAdminGroupProvider siteAdminGroupProvider;
  /**
   * Opens the commit that carries the save, with the message given in call().
   */
  private final MetaDataUpdateProvider metaDataUpdateProvider;
  private final AllProjectsNameProvider allProjectsNameProvider;

  @Inject
  ReplicationPermissionsEnsurer(final ProjectCache projectCache,
                                final ReplicationMode replicationMode,
                                final RepositoryConfigSaver configSaver,
                                final SiteAdminGroupProvider siteAdminGroupProvider,
                                final MetaDataUpdateProvider metaDataUpdateProvider,
                                final AllProjectsNameProvider allProjectsNameProvider) {
    this.configSaver = configSaver;
    this.projectCache = projectCache;
    this.replicationMode = replicationMode;
    this.siteAdminGroupProvider = siteAdminGroupProvider;
    this.metaDataUpdateProvider = metaDataUpdateProvider;
    this.allProjectsNameProvider = allProjectsNameProvider;
  }

  @Override
  public Void call() throws Exception {
    // The All-Projects name is looked up on each call rather than stored in a field.
    final AllProjectsName allProjectsName = allProjectsNameProvider.get();
    // Writers through ProjectConfigurationChanger leave the cache stale: a stale commit is LOCK_FAILURE.
    projectCache.evict(allProjectsName);
    final ProjectState allProjState = projectCache.get(allProjectsName);
    final ProjectConfig config = allProjState.getConfig();

    GroupReference group = getAdministratorsGroup();
    AccessSection replicationPermissions = createReplicationPermissions(group);
    // The existing sections are copied into a new list, so adding the replication section here
    // leaves config untouched until replace() runs.
    final List<AccessSection> accessSections =
            new ArrayList<AccessSection>(config.getAccessSections());
    accessSections.add(replicationPermissions);
    for (AccessSection section : ProjectAccessUtil.mergeSections(accessSections)) {
      config.replace(section);
    }
    // The update is opened only after config has been changed, just before saving.
    final MetaDataUpdate update =
            metaDataUpdateProvider.get(allProjectsName,
                    "Assign permissions required by TeamForge Replication");
    configSaver.save(update, config, allProjState.getProject());
    // Callable<Void> needs a return value, and null is the only Void value.
    return null;
  }

  /**
   * Does nothing when replication is disabled. Failures are logged and not rethrown, so the caller
   * carries on without the permissions.
   */
  public void ensure() {
    if (replicationMode == ReplicationMode.DISABLED) {
      return;
    }
    try {
      // stopAfterAttempt(6) means one first try plus 5 retries, which is the count in the log
      // message. No wait strategy is set, so retries follow each other without delay.
      RetryerBuilder.<Void>newBuilder().retryIfException(EXCEPTION)
              .withStopStrategy(StopStrategies.stopAfterAttempt(6))
              .build().call(this);
    } catch (Exception e) {
      LOG.error("Failed applying required permissions "
              + "for TeamForge Replication failed after 5 retry");
    }
  }

  /**
   * A new reference is built on every attempt from the provider's current UUID and name.
   */
  private GroupReference getAdministratorsGroup() {
    return new GroupReference(
            siteAdminGroupProvider.getUUID(), siteAdminGroupProvider.getName()
    );
  }


  /**
   * One PermissionRule instance, with force set, is shared by all eight permissions. Changing it
   * later would change every one of them.
   */
  private AccessSection createReplicationPermissions(GroupReference group) {
    PermissionRule permissionRule = new PermissionRule(group);
    permissionRule.setForce(true);
    Permission push = createPermission("push", permissionRule);
    Permission create = createPermission("create", permissionRule);
    Permission pushTag = createPermission("createTag", permissionRule);
    Permission pushMerge = createPermission("pushMerge", permissionRule);
    Permission pushSignedTag = createPermission("createSignedTag", permissionRule);
    Permission forgeAuthor = createPermission("forgeAuthor", permissionRule);
    Permission forgeCommitter = createPermission("forgeCommitter", permissionRule);
    Permission forgeServer = createPermission("forgeServerAsCommitter", permissionRule);

    AccessSection replicationPermissions = new AccessSection("refs/*");
    replicationPermissions.setPermissions(
            Lists.newArrayList(
                    create, push, pushTag, pushMerge,
                    pushSignedTag, forgeAuthor, forgeCommitter, forgeServer)
    );
    return replicationPermissions;
  }

  /**
   * Each permission gets its own one-element rule list, but the rule inside the list is the
   * caller's shared instance.
   */
  private Permission createPermission(final String permissionName, final PermissionRule permissionRule) {
    Permission forgeAuthor = new Permission(permissionName);
    forgeAuthor.setRules(Lists.newArrayList(permissionRule));
    return forgeAuthor;
  }
}
