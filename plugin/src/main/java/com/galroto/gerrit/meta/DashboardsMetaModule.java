/*
 * Guice module that binds DashboardsMeta.Server so it can be injected; the class itself is a
 * singleton.
 */
package com.galroto.gerrit.meta;

import com.google.inject.AbstractModule;

/**
 * Binds the loader of the projects' default dashboards.
 */
public class DashboardsMetaModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(DashboardsMeta.Server.class);
  }
}
