/*
 * Gathers fixed values for the plugin's settings and naming. These are config section and key
 * names with their defaults, builders that join a base URL with fixed SOAP service paths, names
 * for a linked application, and the prefixes, infixes and regex patterns used for externally
 * managed account, group and role names. Each holder class has a private constructor, so none is
 * instantiated.
 */
package com.galroto.gerrit;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * String and primitive fields set from constant expressions are compile-time constants that Java
 * copies into every class using them, so changing a value needs those classes recompiled too.
 */
public final class Constants {

    public static final class ErrorMessages {

        public static final String AUTH_FAIL
                = "Error logging in.  Please verify the username and password.";

        private ErrorMessages() {
            //not called
        }
    }

    /**
     * Key names read from config sections, followed by their defaults and the URL builders; a key
     * and its default are paired only by naming, not by any link in code.
     */
    public static final class Config {

        public static final String CONFIG_SECTION_NAME = "teamforge";

        public static final String GERRIT_CONFIG_SECTION_NAME = "gerrit";

        public static final String HTTPD_CONFIG_SECTION_NAME = "httpd";

        public static final String SSHD_CONFIG_SECTION_NAME = "sshd";

        public static final String MAIN_URL_PROPERTY = "url";

        public static final String SOAP_URL_PROPERTY = "soap";

        public static final String USERNAME = "username";

        public static final String PASSWORD = "password";

        public static final String CREDENTIALS_CACHE = "credentialsCache";

        public static final String RECONNECT_INTERVAL = "reconnectInterval";

        public static final String CREDENTIALS_CACHE_TIME_OUT = "credentialsCacheTimeOut";

        public static final String EXTERNAL_SYSTEM_ID = "externalSystemId";

        public static final String SHARED_SECRET = "scmSharedSecret";

        public static final String REFRESH_TIMEOUT = "refreshTimeout";

        public static final String MAX_REMOTE_CALL_RETRY = "maxRemoteCallRetry";

        public static final String PARALLEL_REMOTE_CALL_LIMIT = "parallelRemoteCallLimit";

        public static final String SYNC_LISTEN_URL = "syncListenUrl";

        public static final String MAX_DIFF_SIZE = "maxDiffSize";

        public static final String JUMBO_PUSH_THRESHOLD = "jumboPushThreshold";

        public static final String ALLOW_PUSH_IF_TF_CONNECTION_IS_DOWN = "allowPushIfTeamForgeConnectionIsDown";

        public static final String MAX_FILES_NO = "maxFilesListedInTFCommitObject";

        public static final String LISTEN_URL = "listenUrl";

        public static final String NOTIFICATION_MAX_SIZE = "notificationMaxSize";

        public static final String MAX_PYTHON_EXECUTORS = "notificationMaxPythonExecutors";

        public static final String MAX_ORCHESTRATE_EXECUTORS = "notificationMaxOrchestrateExecutors";

        public static final String MAX_RABBITMQ_CONNECTION_IDLE_TIME = "notificationMaxRabbitMQConnectionIdleTime";

        public static final String MAX_RABBITMQ_EXECUTORS_FACTOR = "notificationMaxRabbitMQExecutorsFactor";

        public static final String MAX_RABBITMQ_THREAD_IDLE_TIME = "notificationMaxRabbitMQThreadIdleTime";

        public static final String GIT_MULTIMAIL_PY_PATH = "notificationGitMultiMailPyPath";

        public static final String SYNC_TF_PROJECT_HIERARCHY = "syncTeamForgeProjectHierarchy";

        public static final String SUPPORT_SITE_WIDE_ROLES = "supportSiteWideRoles";

        public static final String COMMIT_PROCESSING_TIMEOUT = "commitProcessingTimeOut";

        public static final String CREATE_TF_PROJECT_LINKED_APPS = "createTFProjectLinkedApps";

        public static final String SITE_WIDE_LINK_ID = "siteWideLinkId";

        public static final String SUPPORT_DEFAULT_ACCESS_PERMISSIONS = "supportDefaultAccessPermissions";

        /**
         * Config files must use the key text exactly as spelled in the string, not the field name.
         */
        public static final String TEAM_CACHES_TIMEOUT = "teamCachesTimout";

        public static final String TEAMFORGE_MENU_HEADER = "teamForgeMenuHeader";

        public static final String REPLICATION_MODE = "replicationMode";

        public static final String ENSURE_STREAM_EVENTS_FOR_REGISTERED_USERS = "ensureStreamEventsForRegisteredUsers";

        public static final String ENSURE_ADMIN_RIGHTS_FOR_SITE_ADMINS = "ensureAdminRightsForSiteAdmins";

        public static final String SUPPORT_ORC_NOTIFICATIONS = "supportOrchestrateNotifications";

        public static final String TF_SCM_ADAPTER_PARAMS_CACHE_TIMEOUT = "scmAdapterParamsCacheTimeout";

        public static final String REPOSITORY_ROOT = "repositoryRoot";

        public static final String LISTEN_ADDRESS = "listenAddress";

        public static final String API_PORT = "apiPort";

        public static final String PERFORM_ALLPROJECTS_CLEANUP = "performAllProjectsCleanup";

        public static final String REPLICATION_ENABLED = "replicationEnabled";

        /**
         * Defaults for the keys above: counts are ints and durations are longs, and no field
         * carries a unit of its own.
         */
        public static final int DEFAULT_JUMBO_PUSH_THRESHOLD = 30;

        public static final int DEFAULT_MAX_DIFF_SIZE = 25000;

        public static final int DEFAULT_SYNC_SERVER_LISTEN_PORT = 9081;

        public static final int DEFAULT_MAX_FILES_NO = 250;

        public static final int DEFAULT_MAX_PYTHON_EXECUTORS = 2;

        public static final int DEFAULT_MAX_ORCHESTRATE_EXECUTORS = 2;

        public static final long DEFAULT_MAX_RABBITMQ_CONNECTION_IDLE_TIME = 300L;

        public static final int DEFAULT_MAX_RABBITMQ_EXECUTORS_FACTOR = 2;

        public static final long DEFAULT_MAX_RABBITMQ_THREAD_IDLE_TIME = 180L;

        public static final boolean DEFAULT_ALLOW_PUSH_WHEN_TF_IS_DOWN = false;

        /**
         * Ends in a slash, so it names a directory to which a file name can be appended directly.
         */
        public static final String DEFAULT_GIT_MULTIMAIL_PY_PATH = "/opt/galroto/gerrit/lib/";

        public static final boolean DEFAULT_SUPPORT_SIDE_WIDE_ROLES = false;

        public static final long DEFAULT_COMMIT_PROCESSING_TIMEOUT = 900L;

        /**
         * Written without an L suffix, but the int literal widens to the same long value.
         */
        public static final long DEFAULT_CREDENTIALS_CACHE_TIMEOUT = 3600;

        public static final long DEFAULT_REFRESH_TIMEOUT = 3600;

        public static final long DEFAULT_RECONNECT_INTERVAL = 30;

        public static final boolean DEFAULT_CREATE_TF_PROJECT_LINKED_APPS = true;

        public static final boolean DEFAULT_SUPPORT_ACCESS_PERMISSIONS = false;

        public static final long DEFAULT_TEAM_CACHES_TIMEOUT = 60;

        public static final String DEFAULT_TEAMFORGE_MENU_HEADER = "TeamForge";

        public static final boolean DEFAULT_ENSURE_STREAM_EVENTS_FOR_REGISTERED_USERS = true;

        public static final boolean DEFAULT_ENSURE_ADMIN_RIGHTS_FOR_SITE_ADMINS = true;

        public static final boolean DEFAULT_SUPPORT_ORC_NOTIFICATIONS = true;

        public static final long DEFAULT_TF_SCM_ADAPTER_PARAMS_CACHE_TIMEOUT = 900L;

        public static final boolean DEFAULT_PERFORM_ALLPROJECTS_CLEANUP = true;

        /**
         * Path segment placed between the base URL and a service suffix; its trailing slash lets
         * the suffix follow directly. It is private, so only the builders here use it.
         */
        private static final String SOAP_SERVICE_URL = "ce-soap60/services/";

        private static final String SOAP_WSDL_SUFFIX = "GalroTo";

        private static final String SIMPLE_FILE_STORAGE_WSDL_SUFFIX = "SimpleFileStorageApp";

        private static final String RBAC_WSDL_SUFFIX = "RbacApp";

        private static final String SCM_WSDL_SUFFIX = "ScmApp";

        private static final String DISCUSSION_WSDL_SUFFIX = "DiscussionApp";

        private static final String TEAM_WSDL_SUFFIX = "TeamApp";

        private static final String INTEGRATION_DATA_WSDL_SUFFIX = "IntegrationDataApp";

        /**
         * Private Constructor private for this class
         */
        private Config() {
            //not called
        }

        /**
         * Returns the Soap Url
         *
         * @param url The url
         * @return A string representing the Soap Url
         */
        public static String getSoapUrl(final String url) {
            // Base "x" and base "x/" both give "x/ce-soap60/services/GalroTo".
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL + SOAP_WSDL_SUFFIX;
        }

        /**
         * Returns the Soap Url used for the file storage service
         *
         * @param url The url
         * @return A string representing the Soap Url
         */
        public static String getSimpleFileStorageUrl(final String url) {
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL
                    + SIMPLE_FILE_STORAGE_WSDL_SUFFIX;
        }

        /**
         * Get the TeamForge RBAC url
         *
         * @param url The url
         * @return A string representing the RBAC Url
         */
        public static String getRbacUrl(final String url) {
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL + RBAC_WSDL_SUFFIX;
        }

        /**
         * Get the TeamForge SCM url
         *
         * @param url The url
         * @return A string representing the SCM Url
         */
        public static String getScmUrl(final String url) {
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL + SCM_WSDL_SUFFIX;
        }

        /**
         * @param url The url
         * @return A string representing the Discussion Url
         */
        public static String getDiscussionUrl(final String url) {
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL
                    + DISCUSSION_WSDL_SUFFIX;
        }

        /**
         * @param url The url
         * @return A string representing the Team Url
         */
        public static String getTeamUrl(final String url) {
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL + TEAM_WSDL_SUFFIX;
        }

        /**
         * @param url The url
         * @return A string representing the Integration Data Url
         */
        public static String getIntegrationDataUrl(final String url) {
            return appendSlashIfNecessary(url) + SOAP_SERVICE_URL
                    + INTEGRATION_DATA_WSDL_SUFFIX;
        }

        /**
         * @param url The url
         * @return A string representing the url after appending a slash
         */
        private static String appendSlashIfNecessary(final String url) {
            // Adds a slash only when one is missing. A null url throws NullPointerException from
            // endsWith, and "" becomes "/", so the builders then return a path with no host.
            return url.endsWith("/") ? url : url + "/";
        }
    }

    /**
     * Fixed display name, icon file name and icon MIME type for a linked application entry.
     */
    public static final class LinkedApp {

        public static final String NAME = "Gerrit";

        public static final String ICON_FILENAME = "linkedAppIcon.png";

        public static final String ICON_MIME_TYPE = "image/png";

        private LinkedApp() {
            //not called
        }
    }

    public static final String ACCTIVE_ACCOUNT = "Active";

    public static final String CODE_SEARCH_USER_ACCOUNT = "scmviewer";

    public static final String REPLICATION_USER_ACCOUNT = "gerrit";

    /**
     * Same text as TEAMFORGE_MANAGED_PROJECTS_NAME followed by "/", but written as a separate
     * literal, so changing one leaves the other as it is.
     */
    public static final String PARENT_PROJECT_PREFIX = "TF-Projects/";

    public static final String TEAMFORGE_PREFIX = "teamforge";

    /**
     * Compile-time concatenation of the prefix and a colon; the IS_ patterns below build the same
     * prefix themselves rather than using this field.
     */
    public static final String TEAMFORGE_DOMAIN_PREFIX = TEAMFORGE_PREFIX + ":";

    public static final String TEAMFORGE_SITE_ADMINS_SUFFIX = "site_admins";

    public static final String TEAMFORGE_REPLICATION_SUFFIX = "replication";

    /**
     * Declared as Object though its value is a String, so it cannot go where a String is required
     * without a cast, and comparisons must use equals.
     */
    public static final Object TEAMFORGE_NON_RESTRICTED_USER_SUFFIX = "non-restricted_users";

    /**
     * These suffixes and infixes carry no separators; callers supply any joining characters.
     */
    public static final String TEAMFORGE_PROJECT_ADMIN_INFIX = "proj_admin";

    public static final String TEAMFORGE_PROJECT_MEMBER_INFIX = "proj_member";

    public static final String TEAMFORGE_DIRECT_PROJECT_MEMBER_INFIX = "direct_proj_member";

    public static final String TEAMFORGE_SITE_WIDE_INFIX = "site_wide";

    public static final String TEAMFORGE_TEAM_INFIX = "team";

    /**
     * Regex source strings, not compiled patterns: "\\d+" in Java source is the regex \d+, one or
     * more digits.
     */
    public static final String GROUP_PATTERN = "group\\d+";

    public static final String PROJECT_PATTERN = "proj\\d+";

    public static final String ROLE_PATTERN = "role\\d+";
    /**
     * Not combined into any Pattern in this class.
     */
    public static final String TEAM_PATTERN = "team\\d+";

    /**
     * Compiled once at class load; Pattern objects are immutable and can be shared between
     * threads. With matcher(..).matches(), the prefix, a colon and "user42" match, but a missing
     * number or any leading text fails, while find() would still accept leading text.
     */
    public static final Pattern IS_TEAMFORGE_USER = Pattern.compile(
            TEAMFORGE_PREFIX + ":" + ("user\\d+"));

    public static final Pattern IS_TEAMFORGE_GROUP = Pattern
            .compile(TEAMFORGE_PREFIX + ":" + (GROUP_PATTERN));

    /**
     * A full match is the prefix, ":proj5:role7". The parentheses are Java grouping of string
     * concatenation and add no regex groups.
     */
    public static final Pattern IS_TEAMFORGE_ROLE = Pattern
            .compile(TEAMFORGE_PREFIX + ":" + (PROJECT_PATTERN)
                    + ":" + (ROLE_PATTERN));

    public static final String TEAMFORGE_MANAGED_PROJECTS_NAME = "TF-Projects";

    public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Private Constructor private for this class
     */
    private Constants() {
        //not called
    }
}
