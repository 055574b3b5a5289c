/*
 * Holds the REST API version string and the path under which the API is served.
 */
package com.galroto.gerrit.repository.browser.rest;

public class Definitions {
    public static final String CURRENT_VERSION = "2";

    public static final String API_PATH = "/git/api/";

    private Definitions() {
        // prevent subclassing
    }
}
