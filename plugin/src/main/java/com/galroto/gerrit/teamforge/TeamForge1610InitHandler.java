/*
 * Extends the 8.0 init handler with a one-time migration of LFS settings. The migration runs only
 * after the parent init succeeds and when the replication mode is not slave. It then reads the
 * stored migration status, and only NOT_MIGRATED triggers the migrator. The config is backed up
 * unless the migrator reported NOTHING_TO_UPGRADE, and status MIGRATED_1610 is stored even when
 * the migration or the backup failed. Messages go both to the console and to the init message log
 * under one process name.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.lfs.LfsConfigBackupProvider;
import com.galroto.gerrit.lfs.LfsConfigurationMigrator;
import com.galroto.gerrit.lfs.LfsMigrationStatusProvider;
import com.galroto.gerrit.providers.IntegrationConfig;
import com.galroto.gerrit.providers.TeamForgeScmAdapterParametersProvider;
import com.google.gerrit.pgm.init.api.AllProjectsNameOnInitProvider;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;

/** Initialization of TeamForge related settings. */
public class TeamForge1610InitHandler extends TeamForge80InitHandler {

  /**
   * Process name under which every migration message is recorded in the init message log.
   */
  private static final String PROCESS_LFS_MIGRATION = "LFS configuration migration";

  private final LfsMigrationStatusProvider lfsMigrationStatus;

  private final LfsConfigurationMigrator lfsMigrator;

  private final AllProjectsNameOnInitProvider allProjects;

  private final LfsConfigBackupProvider.Factory lfsConfigBackup;

  private final InitMessagesHandler log;

  @Inject
  TeamForge1610InitHandler(
      IntegrationParamsProvider tfParams,
      UserSoap soap,
      ScmSoap scmSoap,
      ConsoleUI ui,
      Section.Factory sectionFactory,
      TeamForgeScmAdapterParametersProvider scmAdapterParamsProvider,
      LfsMigrationStatusProvider lfsMigrationStatus,
      LfsConfigurationMigrator lfsMigrator,
      AllProjectsNameOnInitProvider allProjects,
      LfsConfigBackupProvider.Factory lfsConfigBackup,
      InitMessagesHandler log,
      IntegrationConfig configProvider) {
    super(tfParams, soap, scmSoap, ui, sectionFactory, scmAdapterParamsProvider, configProvider);
    this.lfsMigrationStatus = lfsMigrationStatus;
    this.lfsMigrator = lfsMigrator;
    this.allProjects = allProjects;
    this.lfsConfigBackup = lfsConfigBackup;
    this.log = log;
  }

  @Override
  public boolean initWithTeamForge() {
    if (!super.initWithTeamForge()) {
      return false;
    }

    // The default is "master" and the comparison ignores case, so an answer of "Slave" ends init
    // here without any LFS work.
    String replicationMode =
        teamForgeSection.string(
            "TeamForge Replication Mode",
            "replicationMode",
            ReplicationMode.MASTER.name().toLowerCase());
    if (ReplicationMode.SLAVE.name().equalsIgnoreCase(replicationMode)) {
      return true;
    }

    LfsMigrationStatusProvider.Status status = lfsMigrationStatus.get();
    if (LfsMigrationStatusProvider.Status.NOT_MIGRATED == status) {
      logInfo("LFS configuration migration was started");

      LfsConfigurationMigrator.Migration result;
      try {
        result = lfsMigrator.migrate();
        if (LfsConfigurationMigrator.Migration.FAILED == result) {
          // Passing null gives the generic failure message without an error suffix.
          logError(null);
        } else {
          logInfo("LFS configuration migration was finished successfully");
        }
      } catch (IOException | ConfigInvalidException e) {
        logError(e);
        // Treating an exception as FAILED still lets the backup below run, since only
        // NOTHING_TO_UPGRADE skips it.
        result = LfsConfigurationMigrator.Migration.FAILED;
      }

      if (LfsConfigurationMigrator.Migration.NOTHING_TO_UPGRADE != result) {
        // The backup provider is created for the MIGRATED_1610 status.
        LfsConfigBackupProvider backupFile =
            lfsConfigBackup.create(LfsMigrationStatusProvider.Status.MIGRATED_1610);
        try {
          lfsMigrator.backup(backupFile.get());
          logInfo("LFS configuration was successfully backed up to %s", backupFile.getBackupFileName());
        } catch (ConfigInvalidException | IOException | IllegalArgumentException e) {
          logWarn(
              "%s lfs.config backup to file %s failed with error [%s]",
              allProjects.get(), backupFile.getBackupFileName(), e.getMessage());
        }
      }

      // Stored whatever the outcome, so a later init sees a status other than NOT_MIGRATED and
      // does not run the migration again.
      lfsMigrationStatus.put(LfsMigrationStatusProvider.Status.MIGRATED_1610, ui);
    }
    return true;
  }

  private void logError(Exception e) {
    // For an IOException whose message is m, this yields "Migration of LFS settings from Gerrit to
    // TeamForge failed with error m".
    String msg =
        String.format(
            "Migration of LFS settings from Gerrit to TeamForge failed%s",
            e == null ? "" : " with error " + e.getMessage());
    logWarn(msg);
  }

  /**
   * Formats once and sends the same text to the console and, at warn level, to the init log.
   */
  private void logWarn(String format, Object... params) {
    String msg = String.format(format, params);
    ui.error(msg);
    log.warn(PROCESS_LFS_MIGRATION, msg);
  }

  /**
   * Same as logWarn but logged at info level; the console output still goes through ui.error.
   */
  private void logInfo(String format, Object... params) {
    String msg = String.format(format, params);
    ui.error(msg);
    log.info(PROCESS_LFS_MIGRATION, msg);
  }
}
