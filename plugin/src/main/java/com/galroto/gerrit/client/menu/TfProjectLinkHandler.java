/*
 * Turns a Gerrit repository name into a menu link to the matching TeamForge page. It asks the
 * plugin's REST endpoint for the TeamForge project path and name, builds the href by substituting
 * a relative path into the configured base URL, and shows the element only when both fields are
 * non-empty. Every other outcome, including an empty repository name or a failed request, hides
 * the element.
 */
package com.galroto.gerrit.client.menu;

import com.galroto.gerrit.client.Util;
import com.galroto.gerrit.client.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.plugin.client.Plugin;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;

// provide common logic for the different context handlers
public class TfProjectLinkHandler {
  private static final String REPO_PREFIX = "/scm.";
  /**
   * Placeholder inside the configured base URL that is replaced with a TeamForge-relative path.
   */
  private static final String LINK_VARIABLE = "${tf_context}";

  private final Plugin plugin;
  /**
   * Absent when no base URL is configured; formatMenuEntry calls get() on it, which is reachable
   * only after validInput has passed.
   */
  private final Optional<String> tfBaseUrl;


  public TfProjectLinkHandler(final Plugin plugin, final Optional<String> tfBaseUrl) {
    this.plugin = plugin;
    this.tfBaseUrl = tfBaseUrl;
  }

  /**
   * Returns false without a base URL, so every handler in this package that checks it declines all
   * tokens.
   */
  public boolean validInput(final String historyToken) {
    return tfBaseUrl.isPresent() && !Strings.isNullOrEmpty(historyToken);
  }

  public void setLinkToTfProject(final String repo, final Element contextMenu) {
    if (Strings.isNullOrEmpty(repo)) {
      Util.hideElement(contextMenu);
      return;
    }
    TfProjectResourceInfo.getTfProjectData(plugin.getName(), repo,
        new AsyncCallback<TfProjectResourceInfo>() {

          @Override
          public void onSuccess(final TfProjectResourceInfo result) {
            formatMenuEntry(result, contextMenu);
          }

          @Override
          public void onFailure(final Throwable caught) {
            Util.hideElement(contextMenu);
          }
        });
  }

  private void formatMenuEntry(final TfProjectResourceInfo result, final Element contextMenu) {
    if (result == null
        || Strings.isNullOrEmpty(result.teamForgeProjectPath())
        || Strings.isNullOrEmpty(result.teamForgeProjectName())) {
      Util.hideElement(contextMenu);
      return;
    }

    final String href;
    final String innerText;

    // A path containing "/scm." links to the repository list, e.g. "projects.p1/scm.r1" gives
    // repoPath "projects.p1" and "sf/scm/do/listRepositories/projects.p1/scm".
    final int repoIndex = result.teamForgeProjectPath().indexOf(REPO_PREFIX);
    if (repoIndex != -1) {
      final String repoPath = result.teamForgeProjectPath().substring(0, repoIndex);
      href = tfBaseUrl.get().replace(
          LINK_VARIABLE, "sf/scm/do/listRepositories/" + repoPath + "/scm");
      innerText = Utils.SM.toRepositories(result.teamForgeProjectName());
    } else {
      // Otherwise dots become slashes, e.g. "projects.p1" gives "sf/projects/p1".
      final String projectPath = result.teamForgeProjectPath().replace(".", "/");
      href = tfBaseUrl.get().replace(LINK_VARIABLE, "sf/" + projectPath);
      innerText = Utils.SM.toProject(result.teamForgeProjectName());
    }

    // The element is shown only after href and text are both set.
    contextMenu.setAttribute("href", href);
    contextMenu.setInnerText(innerText);
    Util.showElement(contextMenu);
  }

}
