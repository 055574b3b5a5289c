/*
 * Installs Guice assisted-injection factory bindings. Each listed interface gets a generated
 * implementation whose create arguments fill the @Assisted constructor parameters of the class it
 * returns, while the remaining parameters are injected.
 */
package com.galroto.gerrit.meta;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class TeamForgeMetaModule extends AbstractModule {

  @Override
  protected void configure() {
    install(new FactoryModuleBuilder()
        .build(TeamForgeRepoConfigUpdate.InternalFactory.class));
    install(new FactoryModuleBuilder()
      .build(TeamForgeProjectMetaDataAccessor.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(TeamForgeRepoMetaDataAccessor.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(TeamForgeGerritMappingMetaConfigUpdate.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(QualityGateMetaConfigUpdate.InternalFactory.class));
    install(new FactoryModuleBuilder()
        .build(ProjectConfigurationChanger.Factory.class));
  }
}
