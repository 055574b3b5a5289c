/*
 * Aligns Gerrit's URL settings during init with the host and SSL flag reported by
 * IntegrationParamsProvider. initWithTeamForge fetches the URL data through the overridable
 * retrieveGerritHostname. It then writes gerrit.canonicalWebUrl before switching httpd.listenUrl
 * to the matching proxy scheme. Subclasses share the console UI, the three config sections and the
 * canonicalWebUrl recorded by that run.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Strings;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;

public abstract class TeamForgeVersionInitHandler {
    private static final String PROXY_HTTPS = "proxy-https:";
    private static final String PROXY_HTTP = "proxy-http:";
    private static final String CANONICAL_WEB_URL = "canonicalWebUrl";
    private final IntegrationParamsProvider tfParams;
    protected final ConsoleUI ui;
    protected final Section teamForgeSection;
    protected final Section gerritSection;
    protected final Section httpdSection;
    /**
     * Null until initWithTeamForge has run; after that it holds the same value written to
     * gerrit.canonicalWebUrl.
     */
    protected String canonicalWebUrl;

    @Inject
    TeamForgeVersionInitHandler(IntegrationParamsProvider tfParams,
            ConsoleUI ui,
            Section.Factory sectionFactory) {
        this.tfParams = tfParams;
        this.ui = ui;
        teamForgeSection = sectionFactory.get("teamforge", null);
        gerritSection = sectionFactory.get("gerrit", null);
        httpdSection = sectionFactory.get("httpd", null);
    }

    /**
     * Returns true in every case; failures from the parameter provider or the section writes would
     * surface as exceptions instead.
     */
    public boolean initWithTeamForge() {
        IntegrationParamsProvider.GerritUrlData gerritUrlData = retrieveGerritHostname();
        updateProtocolData(gerritUrlData);
        return true;

    }

    protected IntegrationParamsProvider.GerritUrlData retrieveGerritHostname() {
        return tfParams.getGerritUrl();
    }

    private void updateProtocolData(IntegrationParamsProvider.GerritUrlData gerritUrlData) {
        setCanonincalWebUrl(gerritUrlData);
        modifyListenUrl(gerritUrlData.hasSsl);
    }

    private void modifyListenUrl(boolean useSsl) {
        String listenUrl = httpdSection.string("Listen URL", "listenUrl", null);
        boolean modified = false;
        if (Strings.isNullOrEmpty(listenUrl)) {
            listenUrl = (useSsl ? PROXY_HTTPS : PROXY_HTTP) + "//localhost:9080/gerrit";
            modified = true;
        }
        if(!modified) {
            if (listenUrl.toLowerCase().startsWith(PROXY_HTTPS) && !(useSsl)) {
                listenUrl = (PROXY_HTTP) + listenUrl.substring(PROXY_HTTPS.length());
                modified = true;
            } else if (listenUrl.toLowerCase().startsWith(PROXY_HTTP) && (useSsl)) {
                listenUrl = (PROXY_HTTPS) + listenUrl.substring(PROXY_HTTP.length());
                modified = true;
            }
        }
        if(modified) {
            httpdSection.set("listenUrl", listenUrl);
        }
    }

    private void setCanonincalWebUrl(IntegrationParamsProvider.GerritUrlData urlData) {
        String canonicalWebUrl = (urlData.hasSsl ?
                "https://" :
                "http://") + urlData.hostname.trim() + "/gerrit";
        gerritSection.set(CANONICAL_WEB_URL, canonicalWebUrl);
        this.canonicalWebUrl = canonicalWebUrl;
    }
}
