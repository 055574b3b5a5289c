/*
 * Registers Gerrit in TeamForge 8.0 and newer as a site-wide "Git" linked app with single sign-on,
 * reusing an existing registration where it can. createSiteWideLinkedApp builds the expected app
 * row from the canonical web URL and asks isRegisteredToSiteWideLinkedApp whether TeamForge
 * already holds a matching app; a new app is created only when it does not. The stored
 * teamforge.siteWideLinkId value is shared state: it is read to recognise Gerrit's app, and it is
 * overwritten and saved when a matching app is adopted or a new one is created. Other apps with
 * the same title and URL are deleted as duplicates.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapDO;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapList;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapRow;
import com.galroto.gerrit.providers.IntegrationConfig;
import com.galroto.gerrit.providers.TeamForgeScmAdapterParametersProvider;
import com.google.common.base.Optional;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForge80InitHandler extends TeamForge70InitHandler {

  private static final Logger LOG = LoggerFactory
      .getLogger(TeamForge80InitHandler.class);
  private static final String WARNING_VERIFY_MANUALLY = "New linked app id "
      + "will be created for Gerrit. Please verify manually.";

  private final UserSoap soap;
  private final IntegrationConfig config;

  @Inject
  TeamForge80InitHandler(IntegrationParamsProvider tfParams, UserSoap soap,
      ScmSoap scmSoap, ConsoleUI ui, Section.Factory section,
      TeamForgeScmAdapterParametersProvider scmAdapterParametersProvider,
      IntegrationConfig config) {

    super(tfParams, soap, scmSoap, ui, section, scmAdapterParametersProvider);
    this.soap = soap;
    this.config = config;
  }

  @Override
  Optional<ExceptionWrapper> createSiteWideLinkedApp(String canonicalWebUrl) {
    String ssoUrl =
        canonicalWebUrl + (!canonicalWebUrl.endsWith("/") ? "/" : "") + "sso/";
    LinkedApplicationSoapRow gitApp = new LinkedApplicationSoapRow();
    gitApp.setTitle("Git");
    gitApp.setApplicationUrl(ssoUrl);
    gitApp.setApplicationType(UserSoap.SiteWideAppType.IFRAME.toString());
    gitApp.setSingleSignOnEnabled(true);
    // A registered, adopted or successfully updated app means nothing is created and no error is
    // returned.
    if (isRegisteredToSiteWideLinkedApp(gitApp)) {
      return Optional.<ExceptionWrapper>absent();
    }
    ui.message("SiteWideLinkedApp SSO url: %s", gitApp.getApplicationUrl());
    Response<String> response =
        soap.createSiteWideLinkedApp(gitApp.getTitle(),
            gitApp.getApplicationUrl(),
            UserSoap.SiteWideAppType.valueOf(gitApp.getApplicationType()),
            gitApp.getSingleSignOnEnabled());
    // The new id is stored only when TeamForge returns one, but the exception is returned either
    // way, so the caller still sees a failed creation.
    if (response.payload().isPresent()) {
      String id = response.payload().get();
      config.get().setString("teamforge", null, "siteWideLinkId", id);
      config.save(ui);
      LOG.info("New site-wide linked app with id: {} created.", id);
    }
    return response.exception();
  }

  private boolean isRegisteredToSiteWideLinkedApp(
      LinkedApplicationSoapRow gitApp) {
    Response<LinkedApplicationSoapList> listSiteWideLinkedApps =
        soap.listSiteWideLinkedApps();
    // Returning false here sends the caller on to create a new app, because existing apps cannot
    // be checked.
    if (!listSiteWideLinkedApps.payload().isPresent()) {
      // Linked apps could not be listed from TeamForge.
      return false;
    }

    boolean isRegistered = false;
    String id =
        config.get().getString("teamforge", null, "siteWideLinkId");
    List<LinkedApplicationSoapRow> toDelete = new LinkedList<>();

    for (LinkedApplicationSoapRow data : listSiteWideLinkedApps.payload().get()
        .getDataRows()) {
      // If no id has been stored yet, id is null and equals never matches, so every row falls
      // through to the duplicate check.
      if (data.getId().equals(id)) {
        /* The linked app already created for Gerrit with given id.
         * If Gerrit's server name is changed on server side the linked app
         * URL should be different and we should update it.
         * If the server name is the same then no need to update but no need
         * to create new linked app as well.
         */
        isRegistered =
            data.getApplicationUrl().equals(gitApp.getApplicationUrl())
                || updateLinkedApp(id, gitApp);
        // Skipping the stored app keeps it out of toDelete, even when its title and URL match.
        continue;
      }
      // Only rows matching both the title and the full SSO URL count as candidates, so apps
      // pointing at another server are left alone.
      if (data.getTitle().equals(gitApp.getTitle())
          && data.getApplicationUrl().equals(gitApp.getApplicationUrl())) {
        toDelete.add(data);
      }
    }
    // With no stored match, the first candidate is adopted and the rest are deleted. For example,
    // with nothing stored and rows A and B both titled "Git" with the same URL, A's id is saved
    // and B is deleted. When the stored app was found, every candidate is deleted.
    if (!isRegistered && !toDelete.isEmpty()) {
      // Save the CTF linked app if already registered with different ctf server
      // url.
      config.get().setString("teamforge", null, "siteWideLinkId",
          toDelete.get(0).getId());
      config.save(ui);
      LOG.info("[{}.{}] previous value: {} updated to: {}", "teamforge",
          "siteWideLinkId", id, toDelete.get(0).getId());
      toDelete.remove(0);
      isRegistered = true;
    }

    // Some links could be duplicated, remove them from CTF
    toDelete.forEach(duplicate -> {
      // A failed delete is only logged and does not change the returned result.
      Response<Void> response =
          soap.deleteSiteWideLinkedApp(duplicate.getId());
      if (!response.exception().isPresent()) {
        LOG.info(
            "Duplicated {} deleted, "
                + "id={} title={} url={} type={} sso={}",
            "siteWideLinkId", duplicate.getId(), duplicate.getTitle(),
            duplicate.getApplicationUrl(), duplicate.getApplicationType(),
            duplicate.getSingleSignOnEnabled());
      } else {
        LOG.warn(
            "Failed to delete duplicated {}, "
                + "id={} title={} url={} type={} sso={}",
            "siteWideLinkId", duplicate.getId(), duplicate.getTitle(),
            duplicate.getApplicationUrl(), duplicate.getApplicationType(),
            duplicate.getSingleSignOnEnabled());
      }
    });

    return isRegistered;
  }

  /**
   * Fetches the full app record for id, replaces only its URL and sends it back. It returns false,
   * after a manual-check warning, if either the fetch or the update fails, which lets the caller
   * create a new app.
   */
  private boolean updateLinkedApp(String id, LinkedApplicationSoapRow gitApp) {
    Response<LinkedApplicationSoapDO> wideLinkedApp =
        soap.getSiteWideLinkedApp(id);
    if (wideLinkedApp.isPayloadAbsentOrHasError()) {
      LOG.warn(
          "Unable to get site-wide linked app data from TeamForge for id: " + id);
      LOG.warn(WARNING_VERIFY_MANUALLY);
      return false;
    }
    LinkedApplicationSoapDO linkedApplicationSoapDO =
        wideLinkedApp.payload().get();
    linkedApplicationSoapDO.setApplicationUrl(gitApp.getApplicationUrl());
    Response<Void> response = soap.updateSiteWideLinkedApp(linkedApplicationSoapDO);
    if (response.exception().isPresent()) {
      LOG.warn(
          "Unable to update site-wide linked app from TeamForge for id: "
              + id);
      LOG.warn(WARNING_VERIFY_MANUALLY);
      return false;
    }
    return true;
  }
}
