package com.galroto.gerrit.httpd;

import com.google.gerrit.httpd.RequestContextFilter;
import com.google.inject.servlet.ServletModule;

public abstract class HttpdServletModule extends ServletModule {
  @Override
  protected final void configureServlets() {
    install(RequestContextFilter.module());
    // Subclass routes are registered before the catch-all, so they take precedence over it.
    bindServlets();
    // Serve all unhandled end points by default and indicate that the end point
    // has not been implemented yet
    serve("*").with(UnhandledEndPointServlet.class);
  }

  protected abstract void bindServlets();
}
