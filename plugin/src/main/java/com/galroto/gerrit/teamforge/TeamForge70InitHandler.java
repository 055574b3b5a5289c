/*
 * Extends the base version init in two ways: after base init succeeds it may create a site-wide
 * linked application in TeamForge, and it overrides how the Gerrit host name and SSL flag are
 * found. In master mode it first checks that the external system can be read. On success it tries
 * to derive the host from the SCM viewer URL, and on failure it prints the reason. Every other
 * path falls back to the base lookup. A failed linked-app creation is only reported, so init still
 * returns true.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.providers.TeamForgeScmAdapterParametersProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;

/** Initialization of TeamForge related settings. */
public class TeamForge70InitHandler extends TeamForgeVersionInitHandler {

  private final UserSoap soap;

  private final ScmSoap scmSoap;

  private final TeamForgeScmAdapterParametersProvider scmAdapterParamsProvider;

  @Inject
  TeamForge70InitHandler(
      IntegrationParamsProvider tfParams,
      UserSoap soap,
      ScmSoap scmSoap,
      ConsoleUI ui,
      Section.Factory sectionFactory,
      TeamForgeScmAdapterParametersProvider scmAdapterParametersProvider) {
    super(tfParams, ui, sectionFactory);
    this.soap = soap;
    this.scmSoap = scmSoap;
    this.scmAdapterParamsProvider = scmAdapterParametersProvider;
  }

  @Override
  public boolean initWithTeamForge() {
    if (!super.initWithTeamForge()) {
      return false;
    }
    Optional<ExceptionWrapper> result = createSiteWideLinkedApp(canonicalWebUrl);

    // The outer get() unwraps the ExceptionWrapper and the inner get() yields the exception whose
    // message is printed.
    if (result.isPresent()) {
      ui.error(
          "Site-wide Linked Application creation failed with error: %s\n",
          result.get().get().getMessage());
    }
    return true;
  }

  @Override
  protected IntegrationParamsProvider.GerritUrlData retrieveGerritHostname() {
    String replicationMode =
        teamForgeSection
            .string(
                "TeamForge Replication Mode",
                "replicationMode",
                ReplicationMode.MASTER.name().toLowerCase())
            .toLowerCase();
    // Slave mode skips the SOAP request and uses the base lookup directly.
    if (ReplicationMode.SLAVE.name().toLowerCase().equals(replicationMode)) {
      return super.retrieveGerritHostname();
    }

    Response<ExternalSystemSoapDO> extSysData = scmSoap.getExternalSystem();
    if (extSysData.exception().isPresent()) {
      String message =
          "Falling back to runtime configuration's SSL retrieval due to %s: %s\n" ;
      String reason;
      // The checks run in this order, and the first one that matches picks the reason text.
      if (extSysData.exception().get().isConnectionException()) {
        reason = "Team Forge connection fault";
      } else if (extSysData.exception().get().isSessionException()) {
        reason = "Team Forge expired session fault";
      } else if (extSysData.exception().get().isMissingObject()) {
        reason = "non existing object fault";
      } else {
        reason = "unknown reason";
      }
      ui.error(message, reason, extSysData.exception().get().get().getMessage());
    } else {
      // The viewer URL comes from the adapter parameters provider, not from extSysData, which is
      // used only to see whether the call failed.
      Optional<String> scmViewerUrlParam =
          scmAdapterParamsProvider.getScmViewerUrl();
      if (scmViewerUrlParam.isPresent()) {
        String scmViewerUrl = scmViewerUrlParam.get();
        if (scmViewerUrl.endsWith("/gerrit/gitweb")) {
          return new IntegrationParamsProvider.GerritUrlData(
              scmViewerUrl.substring(
                  scmViewerUrl.indexOf("://") + 3,
                  scmViewerUrl.length() - "/gerrit/gitweb".length()),
              scmViewerUrl.toLowerCase().startsWith("https:"));
        }
      }
    }
    // Reached on a failed call, on an absent viewer URL, or on one not ending in /gerrit/gitweb.
    return super.retrieveGerritHostname();
  }

  Optional<ExceptionWrapper> createSiteWideLinkedApp(String canonicalWebUrl) {
    String createApp =
        teamForgeSection.string(
            "Create Git's TeamForge Site-wide Linked Application [y/N]",
            "createSiteWideLinkedApp",
            "",
            true);
    if (!Strings.isNullOrEmpty(createApp) && "y".equalsIgnoreCase(createApp.trim())) {
      String ssoUrl = canonicalWebUrl + (!canonicalWebUrl.endsWith("/") ? "/" : "") + "sso/";
      ui.message("SiteWideLinkedApp SSO url: %s", ssoUrl);
      Response<String> response =
          soap.createSiteWideLinkedApp(
              "Git", ssoUrl, UserSoap.SiteWideAppType.IFRAME, true);
      return response.exception();
    }
    return Optional.absent();
  }
}
