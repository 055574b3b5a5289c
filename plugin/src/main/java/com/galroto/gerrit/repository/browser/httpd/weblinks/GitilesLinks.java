/*
 * Builds web links into the Gitiles plugin by formatting the project, revision and file into paths
 * under one fixed relative base. Every link passes through newWebLinkInfo, which overrides the
 * interface default so links open with target "_self" rather than "_parent". Tag links reuse the
 * revision path, so a tag name is placed where a revision would go.
 */
package com.galroto.gerrit.repository.browser.httpd.weblinks;

import com.google.gerrit.extensions.common.WebLinkInfo;
import com.google.inject.Singleton;

/**
 * Gitiles weblinks provider
 *
 */
@Singleton
public class GitilesLinks implements Links {

    private static final String BASE_URL = "plugins/gitiles";

    @Override
    public WebLinkInfo newWebLinkInfo(String url) {
        return new WebLinkInfo(LINK_NAME, null, url, "_self");
    }

    @Override
    public WebLinkInfo projectLink(String project) {
        return newWebLinkInfo(String.format("%s/%s", BASE_URL, project));
    }

    @Override
    public WebLinkInfo revisionLink(String project, String revision) {
        return newWebLinkInfo(String.format("%s/%s/+/%s", BASE_URL, project, revision));
    }

    @Override
    public WebLinkInfo tagLink(String project, String tag) {
        return revisionLink(project, tag);
    }

    @Override
    public WebLinkInfo fileLink(String project, String file, String revision) {
        // The revision comes before the file path, so project "p", revision "abc" and file
        // "a/b.txt" give "plugins/gitiles/p/+/abc/a/b.txt".
        return newWebLinkInfo(String.format("%s/%s/+/%s/%s", BASE_URL, project, revision, file));
    }

    @Override
    public WebLinkInfo fileHistoryLink(String project, String file, String revision) {
        // Same layout as fileLink, but with "+log" in place of "+", so the path is
        // "plugins/gitiles/p/+log/abc/a/b.txt".
        return newWebLinkInfo(String.format("%s/%s/+log/%s/%s", BASE_URL, project, revision, file));
    }
}
