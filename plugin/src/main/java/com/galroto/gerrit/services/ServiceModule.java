/*
 * Binds the assisted factories of the four refreshers. AbstractServiceFactory subclasses fetch
 * these factories from the injector to create one refresher per name or id.
 */
package com.galroto.gerrit.services;

import com.google.gerrit.extensions.config.FactoryModule;

/**
 * Factories of the services that refresh one user, user group, role or user's SSH keys.
 */
public class ServiceModule extends FactoryModule {

  @Override
  protected void configure() {
    factory(UserRefresher.Factory.class);
    factory(UserGroupRefresher.Factory.class);
    factory(RoleRefresher.Factory.class);
    factory(SshKeysRefresher.Factory.class);
  }
}
