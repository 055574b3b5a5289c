/*
 * Holds two fixed lists of health checks built at injection: a standard one and a thorough one
 * that extends it, and get picks one of them by a flag.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.health.BasicConfigCheck;
import com.galroto.gerrit.health.CTFSoapApiCheck;
import com.galroto.gerrit.health.DatabaseConnectionCheck;
import com.galroto.gerrit.health.GitrootPermissionCheck;
import com.galroto.gerrit.health.HealthCheck;
import com.galroto.gerrit.health.OfflineMarkerCheck;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class HealthCheckProvider {
  private final ImmutableList<HealthCheck> standardCheck;
  private final ImmutableList<HealthCheck> thoroughCheck;

  @Inject
  HealthCheckProvider(
      OfflineMarkerCheck offlineMarkerCheck,
      BasicConfigCheck basicConfigCheck,
      GitrootPermissionCheck gitrootPermission,
      DatabaseConnectionCheck databaseConnectionCheck,
      CTFSoapApiCheck ctfSoapApiCheck) {

    // Standard checks are the offline marker, basic config and gitroot permission, in that order.
    this.standardCheck = ImmutableList.of(offlineMarkerCheck, basicConfigCheck, gitrootPermission);

    // Thorough runs every standard check first, then the database connection and the SOAP API
    // checks.
    this.thoroughCheck =
        ImmutableList.<HealthCheck>builder()
            .addAll(standardCheck)
            .add(databaseConnectionCheck, ctfSoapApiCheck)
            .build();
  }

  public List<HealthCheck> get(boolean thorough) {
    // Always returns the same immutable list, so callers cannot add or remove checks.
    return thorough ? thoroughCheck : standardCheck;
  }
}
