package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@SuppressWarnings("javadoc")
public class TeamForgeManagedProjectsProvider {
  private static final Logger LOG =
      LoggerFactory.getLogger(TeamForgeManagedProjectsProvider.class);
  private final TeamForgeManagedProjectsEnsurer projectEnsurer;
  private final RefsMetaProvider refsMetaProvider;
  private final RepositoryUpdateApplier repoUpdateApplier;

  @Inject
  TeamForgeManagedProjectsProvider(
      final TeamForgeManagedProjectsEnsurer projectEnsurer,
      final RefsMetaProvider refsMetaProvider,
      final RepositoryUpdateApplier repoUpdateApplier) {
    this.projectEnsurer = projectEnsurer;
    this.refsMetaProvider = refsMetaProvider;
    this.repoUpdateApplier = repoUpdateApplier;
  }

  public ProjectState get() {
    // Called outside the try block, so an exception from the ensurer reaches the caller instead of
    // being logged.
    ProjectState projectState = projectEnsurer.get();
    AccessSection own = createOwnerPermission();
    AccessSection read = createReadPermission();
    AccessSection pushConfig = createPushConfigPermission();
    // All three sections are passed to mergeConfiguration together with the config's existing
    // sections.
    ArrayList<AccessSection> permissions = Lists.newArrayList(own, read, pushConfig);
    try {
      RefsMetaProvider.RefsMeta refsMeta =
          refsMetaProvider.get(TeamForgeManagedProjectsEnsurer.NAME_KEY.get());
      ProjectConfig config = refsMeta.config().projectConfig();
      AccessHelper.mergeConfiguration(config, permissions, config.getAccessSections());
      refsMeta
          .config()
          .metaDataUpdate()
          .getCommitBuilder()
          .setMessage("Assign global OWNER and READ permissions to TeamForge Site Admins.");
      repoUpdateApplier.apply(refsMeta);
    } catch (RepositoryConfigSaver.LockFailureException e) {
      LOG.info(
          "Access permissions were already modified for project {}",
          TeamForgeManagedProjectsEnsurer.NAME_KEY.get());
    } catch (Exception e) {
      // Any other failure is only logged, and the caller still receives the project state.
      LOG.error("Exception was thrown while Site Admin permissions were ensured.", e);
    }
    return projectState;
  }

  private AccessSection createOwnerPermission() {
    return createPermission(Permission.OWNER, "refs/*", false);
  }

  private AccessSection createReadPermission() {
    return createPermission(Permission.READ, "refs/*", false);
  }

  private AccessSection createPushConfigPermission() {
    return createPermission(Permission.PUSH, RefNames.REFS_CONFIG, true);
  }

  /**
   * Builds one AccessSection for the ref pattern accessSection. It holds a single permission of
   * permissionType with one rule for the reference from getSiteAdminsReference(). force sets that
   * rule's force flag, and only the push on RefNames.REFS_CONFIG passes true.
   */
  private AccessSection createPermission(String permissionType, String accessSection, boolean force) {
    Permission permission = new Permission(permissionType);
    PermissionRule permissionRule =
        new PermissionRule(GroupReferenceDataProvider.getSiteAdminsReference());
    permissionRule.setForce(force);
    permission.add(permissionRule);
    AccessSection section = new AccessSection(accessSection);
    section.setPermissions(Lists.newArrayList(permission));
    return section;
  }
}
