/*
 * Registers the repository-browser HTTP server and its lifecycle listener with Gerrit. It also
 * makes RepositoryBrowserWeblinks the provider for all seven web-link kinds bound here: branch,
 * file history, file, parent, patch set, project and tag.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.BranchWebLink;
import com.google.gerrit.extensions.webui.FileHistoryWebLink;
import com.google.gerrit.extensions.webui.FileWebLink;
import com.google.gerrit.extensions.webui.ParentWebLink;
import com.google.gerrit.extensions.webui.PatchSetWebLink;
import com.google.gerrit.extensions.webui.ProjectWebLink;
import com.google.gerrit.extensions.webui.TagWebLink;
import com.google.gerrit.lifecycle.LifecycleModule;

public class RepositoryBrowserHttpdServerModule extends LifecycleModule {
  @Override
  protected void configure() {
    bind(RepositoryBrowserHttpdServer.class);

    // Each DynamicSet binding adds the same class under a different interface; because the class
    // is a singleton, one instance answers all seven.
    DynamicSet.bind(binder(), BranchWebLink.class).to(
        RepositoryBrowserWeblinks.class);
    DynamicSet.bind(binder(), FileHistoryWebLink.class).to(
        RepositoryBrowserWeblinks.class);
    DynamicSet.bind(binder(), FileWebLink.class).to(
        RepositoryBrowserWeblinks.class);
    DynamicSet.bind(binder(), ParentWebLink.class).to(
        RepositoryBrowserWeblinks.class);
    DynamicSet.bind(binder(), PatchSetWebLink.class).to(
        RepositoryBrowserWeblinks.class);
    DynamicSet.bind(binder(), ProjectWebLink.class).to(
        RepositoryBrowserWeblinks.class);
    DynamicSet.bind(binder(), TagWebLink.class).to(
        RepositoryBrowserWeblinks.class);

    // The server is injected into this listener, so it is created with the listener, which then
    // starts and stops it.
    listener().to(RepositoryBrowserHttpdServer.Lifecycle.class);
  }
}
