/*
 * Declares the link operations a weblinks provider implements, each returning a WebLinkInfo
 * labelled with the shared LINK_NAME. The default newWebLinkInfo builds that object with no image
 * and target "_parent", and implementations can override it to change the target for all their
 * links.
 */
package com.galroto.gerrit.repository.browser.httpd.weblinks;

import com.google.gerrit.extensions.common.WebLinkInfo;

/**
 * Interface for weblinks providers
 *
 */
public interface Links {
    public static final String LINK_NAME = "Browse";

    public default WebLinkInfo newWebLinkInfo(String url) {
        return new WebLinkInfo(LINK_NAME, null, url, "_parent");
    }

    WebLinkInfo revisionLink(String project, String revision);

    WebLinkInfo fileLink(String project, String file, String revision);

    WebLinkInfo fileHistoryLink(String project, String file, String revision);

    WebLinkInfo projectLink(String project);

    WebLinkInfo tagLink(String project, String tag);
}
