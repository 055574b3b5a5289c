/*
 * Binds HttpdServer and registers its Lifecycle as a listener, so the embedded server starts and
 * stops with the plugin.
 */
package com.galroto.gerrit.httpd;

import com.google.gerrit.lifecycle.LifecycleModule;

public class HttpdServerModule extends LifecycleModule {
  @Override
  protected void configure() {
    bind(HttpdServer.class);
    listener().to(HttpdServer.Lifecycle.class);
  }
}
