/*
 * Holds the query and token names used for single sign-on and OAuth2, plus null-tolerant checks
 * for whether a URL starts with an http or https scheme.
 */
package com.galroto.gerrit;

public final class AuthConstants {

    public static final class SSO {

        public static final String SESSION_TOKEN = "us";

        public static final String TARGET_TOKEN = "target";

        public static final String LOGIN_TOKEN = "sfLoginToken";

        public static final String USERNAME_TOKEN = "sfUsername";

        public static final String PROJECTID_TOKEN = "sfProjectId";

        public static final String PROJECT_TOKEN = "project";

        /**
         * Built at class load from the two names above, giving "sso/?target=project".
         */
        public static final String LINKED_APP_SUFFIX = String.format("sso/?%s=%s", TARGET_TOKEN, PROJECT_TOKEN);

        private SSO() {
            //not called
        }
    }

    public static final class OAuth2 {

        public static final String ACCESS_TOKEN = "access_token";

        private OAuth2() {
            //not called
        }
    }

    public static final boolean isHttpOrHttpsUrl(final String url) {
        return isHttpProtocol(url) || isHttpsProtocol(url);
    }

    public static final boolean isHttpProtocol(final String url) {

        return url != null && url.toLowerCase().startsWith("http://");
    }

    public static final boolean isHttpsProtocol(final String url) {

        return url != null && url.toLowerCase().startsWith("https://");
    }

    private AuthConstants() {
        //not called
    }
}
