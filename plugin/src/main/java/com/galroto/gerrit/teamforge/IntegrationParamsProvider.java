/*
 * Assembles the parameters Gerrit sends to TeamForge when an external system id is created or
 * updated. It combines the teamforge, gerrit and sshd config sections with TeamForge runtime
 * properties and local host lookups. getSystemParams resolves the repository root, sync port and
 * co-hosted mode, then asks getGerritUrl for a host name and SSL flag. That host name comes from a
 * chain of fallbacks: an explicit Gerrit FQDN property, the teamforge url when co-hosted, the
 * apache bind host, legacy DOMAIN_ keys, and finally the machine's own hostname or IP. The result
 * is an ExternalSystemParams built through its Builder, whose constructor also flattens the values
 * into a string map.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.providers.PropertiesProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Provides parameters required for integration with different legacy versions
 * of TeamForge.
 */
@Singleton
class IntegrationParamsProvider {
    /** TeamForge old recurrent properties */
    @Deprecated
    static final String SITE_OPTION_APPLICATION_HOST = "APPLICATION_HOST";
    /**
     * Legacy key compared, ignoring case, with APPLICATION_HOST by isLegacyCoHosted; equal values
     * mean co-hosted.
     */
    @Deprecated
    static final String SITE_OPTION_NODE_HOSTNAME = "NODE_HOSTNAME";
    /**
     * Format template filled with "localhost", the box hostname or the IP address, giving keys
     * such as "DOMAIN_localhost".
     */
    @Deprecated
    static final String SITE_OPTION_DOMAIN_UNDERSCORE = "DOMAIN_%s";
    /**
     * Last legacy fallback; its value is returned as is, even when it is localhost or absent.
     */
    @Deprecated
    static final String SITE_OPTION_INTEGRATION_SERVER_HOST = "INTEGRATION_SERVER_HOST";

    /** TeamForge EBS again */
    static final String SITE_OPTION_APACHE_BIND_HOST =
        "apache/bind/http/host";
    /**
     * When this property is set, isCoHosted decides only by whether it equals "localhost" ignoring
     * case, and the legacy keys are not consulted.
     */
    static final String SITE_OPTION_CTF_HOSTNAME =
        "gerrit/dependency/ctfcore-app/http-soap/remote-host";

    /**
     * useSsl is true only when this property equals "on", ignoring case; a missing property means
     * no SSL.
     */
    static final String SITE_OPTION_SSL = "SSL";
    /**
     * Highest-priority source for the Gerrit host name; when set it wins over co-hosted detection.
     */
    static final String SITE_OPTION_GERRIT_FQDN =
        "gerrit/cname/http-web/host";

    private static final String LOCALHOST_NAME =
        "localhost";
    private static final Pattern LOCALHOST =
        Pattern.compile("^((https|http)://)?localhost(/?)$");

    /**
     * Key in the gerrit section used as the repository root when teamforge.repositoryRoot is
     * missing during creation.
     */
    private static final String BASE_PATH = "basePath";
    private final ConsoleUI ui;
    private final Properties tfRuntime;
    private final LocalHostDataProvider localHostData;
    private final Section tfSection;
    private final Section sshdSection;
    private final Section gerritSection;

    @Inject
    IntegrationParamsProvider(ConsoleUI ui,
                              PropertiesProvider ctfRuntimePropertiesProvider,
                              LocalHostDataProvider localHostData,
                              Section.Factory sectionFactory) {
        this.ui = ui;
        this.localHostData = localHostData;
        // The provider is queried once here, and every later lookup reads the Properties object it
        // returned.
        this.tfRuntime = ctfRuntimePropertiesProvider.get();
        this.tfSection = sectionFactory.get("teamforge", null);
        this.sshdSection = sectionFactory.get("sshd", null);
        this.gerritSection = sectionFactory.get("gerrit", null);
    }

    /**
     * Returns object that contains information to be sent to TeamForge when
     * creating external system id. Returned object instance is wrapped in
     * {@link Optional} object. If getting required parameter failed,
     * {@link Optional#absent()} is returned.
     *
     * @return {@link Optional} object wrapping parameter required for creating
     * external system id.
     */
    public Optional<ExternalSystemParams> getCreateParams() {
        return getSystemParams(true);
    }

    /**
     * Returns object that contains information to be sent to TeamForge when
     * updating external system id.
     *
     * @return {@link Optional} object wrapping parameter required for updating.
     */
    public Optional<ExternalSystemParams> getUpdateParams() {
        return getSystemParams(false);
    }

    /**
     * Gets required parameters from Gerrit instance.
     *
     * @param create - true if parameters are needed for external system
     *            creation, false when updating external system
     * @return {@link Optional} object wrapping parameter required for creating
     * external system id.
     */
    protected Optional<ExternalSystemParams> getSystemParams(boolean create) {
        ExternalSystemParams.Builder builder = new ExternalSystemParams.Builder();

        String root = tfSection.get("repositoryRoot");

        // Only creation demands a root; during an update an empty or null root passes straight
        // into the params.
        if (Strings.isNullOrEmpty(root) && create) {
            logMissingParam("teamforge", "repositoryRoot");
            ui.error("Falling back to [%s, %s] for repository root" +
                     " parameter.\n", "gerrit", BASE_PATH);
            root = gerritSection.get(BASE_PATH);
            if (Strings.isNullOrEmpty(root)) {
                // The absent result tells the caller that no parameters can be sent at all.
                ui.error("'ERROR: 'REPOSITORY ROOT' parameter cannot be" +
                         " determined.\n");
                return Optional.absent();
            }
        }

        String syncPortConfig = tfSection.get("apiPort");
        // Default sync port used when teamforge.apiPort is unset; a non-numeric apiPort makes
        // parseInt throw rather than returning absent.
        int syncPort = 9081;

        if (!Strings.isNullOrEmpty(syncPortConfig)) {
            syncPort = Integer.parseInt(syncPortConfig);
        }

        // Computed once and passed to getGerritUrl, so the URL choice and the sync-host choice
        // below agree on the mode.
        boolean coHosted = isCoHosted();

        GerritUrlData urlData = getGerritUrl(coHosted);

        // The viewer protocol follows the detected SSL flag even in co-hosted mode, where
        // synchronisation itself uses plain localhost.
        String viewerUrlProtocol = urlData.hasSsl ? "https" : "http";

        // Co-hosted sync goes to localhost without SSL and keeps the apiPort value. Otherwise the
        // port is replaced by the web port: with SSL on, syncPort becomes 443, and with it off,
        // 80.
        if (coHosted) {
            ui.message("CoHosted mode was detected\n");
            builder.withGerritSyncHost("localhost").withUseSsl(false);
        } else {
            syncPort = (urlData.hasSsl) ? 443 : 80;
            builder.withGerritSyncHost(urlData.hostname)
                   .withUseSsl(urlData.hasSsl);
        }

        try {
            // Combines the chosen scheme and host with the fixed path /gerrit/gitweb and no
            // explicit port.
            builder.withScmViewerUrl(new URL(viewerUrlProtocol,
                                             urlData.hostname,
                                             "/gerrit/gitweb").toString());
        } catch (MalformedURLException e) {
            ui.error("ERROR: Getting 'SCM VIEWER URL' failed with error %s\n%s" +
                " of external system id in TeamForge is not possible.",
                    e.getMessage(), create ? "Create" : "Update");
            return Optional.absent();
        }

        builder.withRepositoryRoot(root)
               .withSshHost(urlData.hostname)
               .withSshPort(extractSshPort(sshdSection.get("listenAddress")))
               .withGerritSyncPort(syncPort);
        return Optional.of(builder.build());

    }

    /**
     * Convenience overload that detects co-hosting itself; getSystemParams passes its own value
     * instead.
     */
    GerritUrlData getGerritUrl() {
        return getGerritUrl(isCoHosted());
    }

    GerritUrlData getGerritUrl(boolean coHosted) {
        String gerritHost;
        gerritHost = tfRuntime.getProperty(SITE_OPTION_GERRIT_FQDN);

        // Trailing slash removal handles values such as "host/"; the SSL flag comes from the SSL
        // property, not from the value.
        if (!Strings.isNullOrEmpty(gerritHost)) {
            // Case G: Given by someone from code system admin
            return new GerritUrlData(removeTrailingSlash(gerritHost), useSsl());
        } else if (coHosted) {
            // Case C: CoHosted mode so scm viewer should point to local
            // address since scm is not visible outside of infra
            ui.message("CoHosted mode was detected\n");
            // Both helpers throw a RuntimeException when teamforge.url is missing or malformed.
            // Only the host part is kept, so a path or trailing slash in the url does not matter
            // here.
            String url = tfSection.get("url");

            return new GerritUrlData(getHostnameFromUrl(url),
                                     getProtocolFromUrl(url).startsWith("https"));
        } else {
            //
            // Case H: Read host name from apache/bind/http/host property in
            // TeamForge
            //
            gerritHost = getHostnameFromRuntime();
            // Empty means every runtime source was empty or plain localhost; only the last legacy
            // key can still yield localhost.
            if (Strings.isNullOrEmpty(gerritHost)) {
                // Case F: Fall back and use fully qualified host name
                gerritHost = getFallbackGerritHostname();
            }
            // Removes at most one trailing slash, so "host//" becomes "host/".
            return new GerritUrlData(removeTrailingSlash(gerritHost), useSsl());
        }
    }

    boolean useSsl() {
        return "on".equalsIgnoreCase(tfRuntime
                                         .getProperty(SITE_OPTION_SSL));
    }

    boolean isCoHosted() {
        String tfHostname = tfRuntime.getProperty(SITE_OPTION_CTF_HOSTNAME);
        if (!Strings.isNullOrEmpty(tfHostname)) {
            // Any other explicit value, even a real host name of this machine, means not
            // co-hosted.
            return "localhost".equalsIgnoreCase(tfHostname);
        } else {
            return isLegacyCoHosted();
        }
    }

    boolean isLegacyCoHosted() {
        String applicationHost =
            tfRuntime.getProperty(SITE_OPTION_APPLICATION_HOST);
        String nodeHostName = tfRuntime.getProperty(SITE_OPTION_NODE_HOSTNAME);
        // Both legacy keys are required; if either is missing, the instance is treated as not
        // co-hosted.
        if (!Strings.isNullOrEmpty(applicationHost) &&
            !Strings.isNullOrEmpty(nodeHostName)) {
            return applicationHost.equalsIgnoreCase(nodeHostName);
        } else {
            return false;
        }
    }

    String getHostnameFromRuntime() {
        // Case 1: Select TeamForge EBS AGAIN hostname
        String hostname = tfRuntime.getProperty(SITE_OPTION_APACHE_BIND_HOST);

        // The bind host counts only when it is non-empty and not plain localhost; otherwise the
        // legacy keys are searched.
        if (!isUrlEmptyOrLocalhost(hostname)) {
            return hostname;
        } else
            // Case 2: Fall back to legacy hostname definitions
            return getLegacyHostnameFromRuntime();
    }

    String getLegacyHostnameFromRuntime() {
        // Case 1: Select LOCALHOST hostname
        String hostname = tfRuntime.getProperty
            (String.format(SITE_OPTION_DOMAIN_UNDERSCORE, LOCALHOST_NAME));

        // Candidates are tried in order: DOMAIN_localhost, DOMAIN_<box hostname>, DOMAIN_<IP
        // address>, then INTEGRATION_SERVER_HOST. Each of the first three is skipped when its
        // value is empty or plain localhost.
        if (!isUrlEmptyOrLocalhost(hostname)) {
            return hostname;
        } else {
            // Case 2: Select BOXNAME hostname

            String boxname = localHostData.getHostname();

            // A null hostname from a failed lookup skips this key instead of formatting
            // "DOMAIN_null".
            if (!Strings.isNullOrEmpty(boxname)) {
                hostname = tfRuntime.getProperty
                    (String.format(SITE_OPTION_DOMAIN_UNDERSCORE, boxname));

                if (!isUrlEmptyOrLocalhost(hostname)) {
                    return hostname;
                }
            }

            // Case 3: Select IPADDRESS hostname

            String ipaddress = localHostData.getIpAddress();

            if (!Strings.isNullOrEmpty(ipaddress)) {
                hostname = tfRuntime.getProperty
                    (String.format(SITE_OPTION_DOMAIN_UNDERSCORE, ipaddress));

                if (!isUrlEmptyOrLocalhost(hostname)) {
                    return hostname;
                }
            }

            // Case 4: Select FALLBACK hostname, this could still be localhost

            return tfRuntime.getProperty
                (SITE_OPTION_INTEGRATION_SERVER_HOST);
        }

    }

    /**
     * Tries the local hostname, then the local IP address. A value that is still plain localhost
     * is kept, and only null or empty becomes "localhost".
     */
    String getFallbackGerritHostname() {
        // Next fallback : use configured hostname
        String hostname = localHostData.getHostname();

        if (isUrlEmptyOrLocalhost(hostname)) {
            ui.error("* Reading hostname failed for canonicalWebUrl" +
                     " falling back to IP address!\n");
            hostname = localHostData.getIpAddress();

            // Only a warning: the IP value is kept even when it fails this check.
            if (isUrlEmptyOrLocalhost(hostname)) {
                ui.error("* Reading host address failed for " +
                         "canonicalWebUrl falling back to localhost!\n");
            }
        }

        // This might still actually work for people. Last resort fallback.
        if (Strings.isNullOrEmpty(hostname)) {
            hostname = LOCALHOST_NAME;
            ui.error("* Last resort fallback to localhost!\n");
        }

        return hostname;
    }

    /**
     * Expects a non-null input; a null host name would throw here.
     */
    private String removeTrailingSlash(String input) {
        return (input.endsWith("/"))
                ? input.substring(0, input.length() - 1)
                : input;
    }

    /**
     * Trimming and lowercasing make " LOCALHOST " match the pattern.
     */
    private boolean urlIslocalhost(final String url) {
        return LOCALHOST.matcher(url.trim().toLowerCase()).matches();
    }

    private boolean isUrlEmptyOrLocalhost(String url) {
        return (Strings.isNullOrEmpty(url) || urlIslocalhost(url));
    }

    private String getProtocolFromUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            return url.getProtocol();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private String getHostnameFromUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            return url.getHost();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With no colon, lastIndexOf returns -1 and the whole string is parsed as the port.
     */
    private int extractSshPort(String listenUrl) {
        return Integer.parseInt(listenUrl.substring(
                    listenUrl.lastIndexOf(':') + 1));
    }

    private void logMissingParam(String section, String param) {
        ui.error("ERROR: Integration parameter [%s.%s] is missing.",
                 section, param);
    }

    /**
     * Value holder sent to TeamForge. The typed fields and the string map carry the same data.
     */
    static class ExternalSystemParams {
        public final String repositoryRoot;
        public final String gerritSyncHost;
        public final int gerritSyncPort;
        public final String sshHost;
        public final int sshPort;
        public final String scmViewerUrl;
        public final boolean useSsl;
        /**
         * Filled once by the constructor; numbers and booleans are stored as strings, for example
         * "443" and "true".
         */
        public final Map<String, String> params;

        /**
         * Fields never set through a with-method reach build() as null, 0 or false.
         */
        static class Builder {
            private String repositoryRoot;
            private String gerritSyncHost;
            private int gerritSyncPort;
            private String sshHost;
            private int sshPort;
            private String scmViewerUrl;
            private boolean useSsl;

            ExternalSystemParams build() {
                return new ExternalSystemParams(repositoryRoot, gerritSyncHost,
                                                gerritSyncPort, sshHost, sshPort,
                                                scmViewerUrl, useSsl);
            }

            Builder withRepositoryRoot(String repositoryRoot) {
                this.repositoryRoot = repositoryRoot;
                return this;
            }

            Builder withGerritSyncHost(String gerritSyncHost) {
                this.gerritSyncHost = gerritSyncHost;
                return this;
            }

            Builder withGerritSyncPort(int gerritSyncPort) {
                this.gerritSyncPort = gerritSyncPort;
                return this;
            }

            Builder withSshHost(String sshHost) {
                this.sshHost = sshHost;
                return this;
            }

            Builder withSshPort(int sshPort) {
                this.sshPort = sshPort;
                return this;
            }

            Builder withScmViewerUrl(String scmViewerUrl) {
                this.scmViewerUrl = scmViewerUrl;
                return this;
            }

            Builder withUseSsl(boolean useSsl) {
                this.useSsl = useSsl;
                return this;
            }

        }

        private ExternalSystemParams(String repositoryRoot,
                                     String gerritSyncHost,
                                     int gerritSyncPort,
                                     String sshHost,
                                     int sshPort,
                                     String scmViewerUrl,
                                     boolean useSsl) {
            this.repositoryRoot = repositoryRoot;
            this.gerritSyncHost = gerritSyncHost;
            this.gerritSyncPort = gerritSyncPort;
            this.sshHost = sshHost;
            this.sshPort = sshPort;
            this.scmViewerUrl = scmViewerUrl;
            this.useSsl = useSsl;
            // The map keys are the parameter names TeamForge receives for each value.
            this.params = new HashMap<String, String>();
            params.put("RepositoryRootPath", repositoryRoot);
            params.put("HostName", gerritSyncHost);
            params.put("HostPort", "" + gerritSyncPort);
            params.put("SshHost", sshHost);
            params.put("SshPort", "" + sshPort);
            params.put("ScmViewerUrl", scmViewerUrl);
            params.put("HostSSL", "" + useSsl);
        }
    }

    /**
     * Both lookups return null when the local host cannot be resolved, and callers treat null like
     * an empty value.
     */
    static class LocalHostDataProvider {

        String getHostname() {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // Host name cannot be resolved
            }
            return null;
        }

        String getIpAddress() {
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                // Host address cannot be resolved
            }
            return null;
        }
    }

    /**
     * Host name and SSL flag chosen by getGerritUrl; getSystemParams reads both for the viewer URL
     * and, when not co-hosted, the sync host and port.
     */
    static class GerritUrlData {
        public final String hostname;
        public final boolean hasSsl;

        public GerritUrlData(String hostname, boolean hasSsl) {
            this.hostname = hostname;
            this.hasSsl = hasSsl;
        }
    }
}
