/*
 * Stores the LFS migration state as the enum key teamforge.lfsMigration in the integration config,
 * so the state is kept between runs.
 */
package com.galroto.gerrit.lfs;

import com.galroto.gerrit.providers.IntegrationConfig;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class LfsMigrationStatusProvider implements Provider<LfsMigrationStatusProvider.Status> {

  private static final String LFS_MIGRATION = "lfsMigration";

  private final IntegrationConfig config;


  public static enum Status {
    NOT_MIGRATED,
    MIGRATED_1610
  };

  @Inject
  LfsMigrationStatusProvider(IntegrationConfig configProvider) {
    this.config = configProvider;
  }

  @Override
  public Status get() {
    // A missing or unset key reads as NOT_MIGRATED.
    return this.config.get().getEnum("teamforge", null, LFS_MIGRATION, Status.NOT_MIGRATED);
  }

  public void put(Status status, ConsoleUI ui) {
    config.get().setEnum("teamforge", null, LFS_MIGRATION, status);
    // setEnum changes only the in-memory config; this save call writes it out, with ui passed
    // through.
    config.save(ui);
  }

}
