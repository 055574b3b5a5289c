/*
 * Supplies Gerrit's branch, tag, file, file history, patch set, parent and project links. When the
 * internal code browser is off, every link comes from webLinks, keyed by the Gerrit project name.
 * When it is on, the project name is first mapped to a repository path through the extended
 * repository data provider. If a path is found, repoBrowser builds the link from it; otherwise the
 * method falls back to webLinks exactly as if the flag were off.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.repository.browser.httpd.weblinks.GitilesLinks;
import com.galroto.gerrit.repository.browser.httpd.weblinks.RepoBrowserLinks;
import com.google.common.base.Optional;
import com.google.gerrit.extensions.common.WebLinkInfo;
import com.google.gerrit.extensions.webui.BranchWebLink;
import com.google.gerrit.extensions.webui.FileHistoryWebLink;
import com.google.gerrit.extensions.webui.FileWebLink;
import com.google.gerrit.extensions.webui.ParentWebLink;
import com.google.gerrit.extensions.webui.PatchSetWebLink;
import com.google.gerrit.extensions.webui.ProjectWebLink;
import com.google.gerrit.extensions.webui.TagWebLink;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RepositoryBrowserWeblinks implements BranchWebLink, FileWebLink,
    FileHistoryWebLink, PatchSetWebLink, ProjectWebLink, ParentWebLink,
    TagWebLink {

  /**
   * Looks up repository metadata by Gerrit project name and is read only by resolveProjectPath.
   */
  private final TeamForgeExtendedRepositoryDataProvider teamForgeProjectDataProvider;
  /**
   * Its isUseInternalCodeBrowser flag is read on every call and selects between the two link
   * builders.
   */
  private final TeamForgeScmAdapterParametersCache params;
  private final RepoBrowserLinks repoBrowser;
  private final GitilesLinks webLinks;

  @Inject
  RepositoryBrowserWeblinks(RepoBrowserLinks repoBrowser, GitilesLinks webLinks,
      TeamForgeExtendedRepositoryDataProvider teamForgeProjectDataProvider,
      TeamForgeScmAdapterParametersCache params) {
    this.teamForgeProjectDataProvider = teamForgeProjectDataProvider;
    this.params = params;
    this.repoBrowser = repoBrowser;
    this.webLinks = webLinks;
  }

  @Override
  public WebLinkInfo getBranchWebLink(String projectName, String branchName) {
    // Example: with the flag on and no metadata for project p, the result is
    // webLinks.revisionLink(p, branchName), the same as with the flag off.
    if (!params.isUseInternalCodeBrowser()) {
      return webLinks.revisionLink(projectName, branchName);
    }

    String path = resolveProjectPath(projectName);
    return path == null ? webLinks.revisionLink(projectName, branchName)
        : repoBrowser.revisionLink(path, branchName);
  }

  @Override
  public WebLinkInfo getTagWebLink(String projectName, String tagName) {
    if (!params.isUseInternalCodeBrowser()) {
      return webLinks.tagLink(projectName, tagName);
    }

    String path = resolveProjectPath(projectName);
    return path == null ? webLinks.tagLink(projectName, tagName) : repoBrowser
        .tagLink(path, tagName);
  }

  @Override
  public WebLinkInfo getFileWebLink(String projectName, String revision,
      String fileName) {
    if (!params.isUseInternalCodeBrowser()) {
      // Note the argument order: this interface method receives revision before fileName, while
      // both link builders take fileName before revision.
      return webLinks.fileLink(projectName, fileName, revision);
    }

    String path = resolveProjectPath(projectName);
    return path == null ? webLinks.fileLink(projectName, fileName, revision)
        : repoBrowser.fileLink(path, fileName, revision);
  }

  @Override
  public WebLinkInfo getFileHistoryWebLink(String projectName, String revision,
      String fileName) {
    if (!params.isUseInternalCodeBrowser()) {
      return webLinks.fileHistoryLink(projectName, fileName, revision);
    }

    String path = resolveProjectPath(projectName);
    return path == null ? webLinks.fileHistoryLink(projectName, fileName,
        revision) : repoBrowser.fileHistoryLink(path, fileName, revision);
  }

  @Override
  public WebLinkInfo getPatchSetWebLink(String projectName, String commit) {
    if (!params.isUseInternalCodeBrowser()) {
      // A patch-set commit uses the same revision link as a branch name.
      return webLinks.revisionLink(projectName, commit);
    }

    String path = resolveProjectPath(projectName);
    return path == null ? webLinks.revisionLink(projectName, commit)
        : repoBrowser.revisionLink(path, commit);
  }

  @Override
  public WebLinkInfo getParentWebLink(String projectName, String commit) {
    // A parent commit is linked exactly like a patch-set commit, so it follows the same flag and
    // fallback rules.
    return getPatchSetWebLink(projectName, commit);
  }

  @Override
  public WebLinkInfo getProjectWeblink(String projectName) {
    if (!params.isUseInternalCodeBrowser()) {
      return webLinks.projectLink(projectName);
    }

    String path = resolveProjectPath(projectName);
    return path == null ? webLinks.projectLink(projectName) : repoBrowser
        .projectLink(path);
  }


  /**
   * Returns null rather than an empty Optional when no metadata exists, and callers treat null as
   * the signal to use webLinks. A present entry whose getPath is null leads to the same fallback.
   */
  private String resolveProjectPath(String projectName) {
    Optional<TeamForgeRepoMetaData> result = teamForgeProjectDataProvider
        .get(projectName);

    if (result.isPresent()) {
      return result.get().getPath();
    }

    return null;
  }

}
