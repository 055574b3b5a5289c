/*
 * Makes sure the Git SCM adapter has a usable external system id during init, creating or updating
 * that system over SOAP as needed. The id is taken from the integration config first; failing
 * that, it is taken from the gerrit.config "teamforge" section or a console prompt. An id found
 * this way, or a newly created one, is then copied into the integration config and removed from
 * gerrit.config. Fatal problems are thrown as RuntimeException. Update problems are only reported,
 * so ensure still returns the id.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.providers.ExternalSystemIdProvider;
import com.galroto.gerrit.providers.IntegrationConfig;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExternalSystemIdEnsurer {

  private static final Logger LOG = LoggerFactory.getLogger(ExternalSystemIdEnsurer.class);

  private static final String EXTERNAL_SYSTEM_ID_TITLE =
      "External System Id of Git SCM Adapter";
  private static final String CREATE_EXTERNAL_SYSTEM_FAILED =
      "Unable to create new external system";
  private static final String UPDATE_EXTERNAL_SYSTEM_FAILED =
      "Unable to update external system";
  private static final String MIGRATION_SUCCESS =
      "Migration of External System Id (%s) finished successfully";

  private final ExternalSystemIdProvider externalSystemProvider;
  private final IntegrationConfig config;
  private final ConsoleUI ui;
  private final ScmSoapBase scmSoap;
  private final IntegrationParamsProvider tfParams;
  private final Section.Factory sectionFactory;

  @Inject
  ExternalSystemIdEnsurer(ExternalSystemIdProvider externalSystemProvider, IntegrationConfig config,
      ConsoleUI ui, ScmSoapBase scmSoap, IntegrationParamsProvider soapArgs, Section.Factory sectionFactory) {
    this.externalSystemProvider = externalSystemProvider;
    this.config = config;
    this.ui = ui;
    this.scmSoap = scmSoap;
    this.tfParams = soapArgs;
    this.sectionFactory = sectionFactory;
  }

  /**
   * Returns the id in use after all steps. A replica never creates or updates the remote system,
   * and it fails when no id can be found anywhere.
   */
  String ensure() {
    Section teamforgeSection = sectionFactory.get("teamforge", null);
    // String.equalsIgnoreCase returns false for null, so a missing replicationMode counts as not a
    // replica.
    boolean replica = ReplicationMode.SLAVE.name().equalsIgnoreCase(
        teamforgeSection.get("replicationMode"));
    String externalSysId = externalSystemProvider.get();

    if (Strings.isNullOrEmpty(externalSysId)) {
      ui.message("External System Id not found in teamforge-integration.config");
      // Reads the value stored in the gerrit.config section, or prompts for one, with no default,
      // so an empty answer leads to creating a new system.
      externalSysId =
          teamforgeSection.string(EXTERNAL_SYSTEM_ID_TITLE, "externalSystemId", null);
      if (Strings.isNullOrEmpty(externalSysId)) {
        // A replica must reuse the primary's external system, so it cannot create its own; passing
        // true throws and stops ensure here.
        if (replica) {
          logDisplayThrowException("External system id is missing.\nReplica setup is invalid.",
              true);
        }

        Optional<IntegrationParamsProvider.ExternalSystemParams> system = tfParams
            .getCreateParams();
        // The fatal call throws, so system.get() below only runs when params are present.
        if (!system.isPresent()) {
          logDisplayThrowException("Unable to get system params.\nCreation of external system cannot be performed.",
              true);
        }

        ui.message("External System Id not found in gerrit.config");
        externalSysId = createExternalSystem(system.get());
      } else {
        updateExternalSystem(externalSysId, replica,
            "External System Id found in gerrit.config, updating ...");
      }
      // The id is saved in its new place before it is unset from gerrit.config, and the success
      // message comes only after the save.
      migrateExternalSystemId(externalSysId);
      ui.message(MIGRATION_SUCCESS, externalSysId);
      teamforgeSection.unset("externalSystemId");

    } else {
      updateExternalSystem(externalSysId, replica,
          "External System Id found in teamforge-integration.config, updating ...");
    }

    return externalSysId;
  }

  /**
   * Shared by both existing-id paths. Replicas return early. Missing update params give an ERROR
   * only, and the existing id is still kept.
   */
  private void updateExternalSystem(String externalSysId, boolean replica, String msg) {
    if (replica) {
      ui.message("Updating external system not needed for replica.");
      return;
    }

    Optional<IntegrationParamsProvider.ExternalSystemParams> system = tfParams
        .getUpdateParams();
    if (!system.isPresent()) {
      logDisplayErrorSystemNotUpdated();
    } else {
      ui.message(msg);
      updateExternalSystem(system.get(), externalSysId);
    }
  }

  private void logDisplayErrorSystemNotUpdated() {
    logDisplayThrowException(
        "Unable to get system params.\nExternal system is not going to be updated.", false);
  }

  /**
   * Returns the id reported by the server, but only if it is non-empty. A service exception is
   * reported with its message. Otherwise a generic fatal error is raised, so this method either
   * returns an id or throws.
   */
  private String createExternalSystem(IntegrationParamsProvider.ExternalSystemParams exSyParams) {
    Response<String> response = scmSoap.addExternalSystem(
        exSyParams.repositoryRoot, exSyParams.gerritSyncHost,
        exSyParams.gerritSyncPort, exSyParams.sshHost,
        exSyParams.sshPort, exSyParams.scmViewerUrl, exSyParams.useSsl);

    Optional<String> payload = response.payload();
    if (payload.isPresent()) {
      String exsy = payload.get();
      if (!Strings.isNullOrEmpty(exsy)) {
        return exsy;
      }
    }
    Optional<ExceptionWrapper> exception = response.exception();
    if (exception.isPresent()) {
      logDisplayThrowException(CREATE_EXTERNAL_SYSTEM_FAILED + ": " +
          exception
          .get()
          .get()
          .getMessage(), true);
    }
    // No id and no exception: nothing was created, which must not pass for a migrated id.
    logDisplayThrowException(CREATE_EXTERNAL_SYSTEM_FAILED, true);
    return null;
  }

  private void updateExternalSystem(IntegrationParamsProvider.ExternalSystemParams exSyParams, String externalSysId) {
    Response<ExternalSystemSoapDO> response = scmSoap
        .getExternalSystem(externalSysId);

    // A read failure is reported as non-fatal and returns early, which leaves the remote system
    // unchanged.
    if (response.exception().isPresent()) {
      logDisplayThrowException(UPDATE_EXTERNAL_SYSTEM_FAILED +
          ": reading external system data failed with error - " +
          response.exception().get().get().getMessage(), false);
      return;
    }

    if (!response.payload().isPresent()) {
      logDisplayThrowException(UPDATE_EXTERNAL_SYSTEM_FAILED +
          ": reading external system data failed", false);
      return;
    }

    Optional<ExternalSystemSoapDO> data =
        updateSystemData(response.payload().get(), exSyParams);

    // Absent means no adapter parameter changed, so no write is sent to the server.
    if (!data.isPresent()) {
      ui.message("External system data is up to date.");
      return;
    }

    Response<Void> update = scmSoap.setExternalSystemData(data.get());
    if (update.exception().isPresent()) {
      logDisplayThrowException(UPDATE_EXTERNAL_SYSTEM_FAILED + ": " +
          update.exception().get().get().getMessage(), false);
    }
  }

  /**
   * Modifies the fetched system's adapter value array in place. It returns the same object only
   * when at least one value changed. Names and values are matched by index. Example: names
   * [RepositoryRootPath, GerritSyncPort], values ["/r", "29418"], new params {GerritSyncPort:
   * "29419"}. Index 0 is skipped, and values[1] becomes "29419", so the system is returned. If the
   * new port were "29418", the result would be absent.
   */
  private Optional<ExternalSystemSoapDO> updateSystemData(ExternalSystemSoapDO system,
      IntegrationParamsProvider.ExternalSystemParams newParams) {

    SoapNamedValues soapParams = system.getAdapterParams();
    if (soapParams == null || soapParams.getNames() == null || soapParams.getNames().length == 0) {
      ui.error("ERROR: External system [%s] parameters are empty. Update is not possible."
          + "Probably wrong external system was configured.", system.getId());
      return Optional.absent();
    }

    boolean updated = false;

    for (int i = 0; i < soapParams.getNames().length; i++) {
      String name = soapParams.getNames()[i];
      if ("RepositoryRootPath".equals(name)) {
        continue; // ignore this one
      }
      String newValue = newParams.params.get(name);
      // An empty or missing new value never clears an existing one; only non-empty values that
      // differ are written.
      if (!Strings.isNullOrEmpty(newValue)) {
        String oldValue = soapParams.getValues()[i];
        if (!Objects.equals(oldValue, newValue)) {
          soapParams.getValues()[i] = newValue;
          updated = true;
        }
      }
    }
    return updated ? Optional.of(system) : Optional.absent();
  }

  /**
   * Writes the id under [teamforge] externalSystemId in the integration config and saves it at
   * once, so later runs find it through the provider.
   */
  private void migrateExternalSystemId(String externalSysId) {
    config.get().setString("teamforge", null, "externalSystemId",
        externalSysId);
    config.save(ui);
  }

  /**
   * FATAL messages throw after being logged and shown, which ends ensure. ERROR messages only log
   * and display, and the caller carries on.
   */
  private void logDisplayThrowException(String errorMessage, boolean throwException) {
    String msg = (throwException ? "FATAL: " : "ERROR: ") + errorMessage;
    LOG.error(msg);
    ui.error(msg);
    if (throwException) {
      throw new RuntimeException(msg);
    }
  }
}
