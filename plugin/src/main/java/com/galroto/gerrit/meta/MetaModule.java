/*
 * Registers assisted-injection factories for the project and repo metadata updater InternalFactory
 * interfaces.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.extensions.config.FactoryModule;

public class MetaModule extends FactoryModule {

  @Override
  protected void configure() {
    factory(TeamForgeProjectMetaDataUpdater.InternalFactory.class);
    factory(TeamForgeRepoMetaDataUpdater.InternalFactory.class);
  }

}
