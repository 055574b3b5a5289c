/*
 * Registers the assisted factories for the repository, project, team and external system
 * refreshers on top of the base module's bindings.
 */
package com.galroto.gerrit.services;

public class SyncServiceModule extends ServiceModule {

  @Override
  protected void configure() {
    super.configure();
    factory(RepositoryRefresher.Factory.class);
    factory(ProjectRefresher.Factory.class);
    factory(TeamRefresher.Factory.class);
    factory(ExternalSystemRefresher.Factory.class);
  }
}
