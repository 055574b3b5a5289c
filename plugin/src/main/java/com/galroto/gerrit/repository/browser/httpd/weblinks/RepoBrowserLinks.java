/*
 * Builds web links into an external code browser whose base URL is read once from
 * CodeBrowserUrlProvider when the singleton is constructed. Each method fills one format template
 * with the base URL, the project and a revision, file or tag, and the revision goes into a treeId
 * query parameter. Tag links first strip a leading "refs/tags/" and then encode the name twice.
 * All links use the interface default target "_parent".
 */
package com.galroto.gerrit.repository.browser.httpd.weblinks;

import com.galroto.gerrit.providers.CodeBrowserUrlProvider;
import com.google.gerrit.extensions.common.WebLinkInfo;
import com.google.gerrit.extensions.restapi.Url;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * RepoBrowser weblinks provider
 *
 */
@Singleton
public class RepoBrowserLinks implements Links {

    private static final String PROJECT_LINK = "%s/%s/tree";
    private static final String REVISION_LINK = "%s/%s/tree?treeId=%s";
    private static final String FILE_LINK = "%s/%s/file/%s?treeId=%s";
    private static final String FILE_HISTORY_LINK = "%s/%s/filegraph/%s?treeId=%s";
    private static final String TAG_LINK = "%s/%s/tags/%s/view";

    /**
     * Fixed at construction, so a later change in the provider's value is not seen by this
     * singleton.
     */
    private final String baseUrl;

    @Inject
    RepoBrowserLinks(CodeBrowserUrlProvider urlProvider) {
        this.baseUrl = urlProvider.get();
    }

    @Override
    public WebLinkInfo revisionLink(String project, String revision) {
        return newWebLinkInfo(String.format(REVISION_LINK, baseUrl, project, revision));
    }

    @Override
    public WebLinkInfo tagLink(String project, String rawTag) {
        // "refs/tags/v1.0" becomes "v1.0"; a name without that prefix is used unchanged.
        String tag = rawTag.startsWith("refs/tags/") ? rawTag.substring("refs/tags/".length()) : rawTag;
        // Two encoding passes escape the percent signs produced by the first pass, so the escapes
        // are still present after the URL has been decoded once.
        return newWebLinkInfo(String.format(TAG_LINK, baseUrl, project, Url.encode(Url.encode(tag))));
    }

    @Override
    public WebLinkInfo fileLink(String project, String file, String revision) {
        // Unlike the tag, the file path and revision are inserted unencoded, so slashes in the
        // file stay path separators.
        return newWebLinkInfo(String.format(FILE_LINK, baseUrl, project, file, revision));
    }

    @Override
    public WebLinkInfo fileHistoryLink(String project, String file, String revision) {
        return newWebLinkInfo(String.format(FILE_HISTORY_LINK, baseUrl, project, file, revision));
    }

    @Override
    public WebLinkInfo projectLink(String project) {
        return newWebLinkInfo(String.format(PROJECT_LINK, baseUrl, project));
    }
}
