/*
 * Base for the factories of sync services. A subclass passes the class of an assisted factory, and
 * create looks that factory up in the web injector and builds one service for the given parameter.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.concurrency.DroppingScheduler;
import com.galroto.gerrit.concurrency.SyncService;

/**
 * Creates each service through its assisted factory in the web injector, so services see both
 * the plugin's and Gerrit's HTTP bindings.
 */
public abstract class AbstractServiceFactory implements DroppingScheduler.ServiceFactory {
  private final WebEnv webEnv;
  /**
   * One of the assisted factory interfaces that ServiceModule binds.
   */
  private final Class<? extends SyncService.Factory<?>> factoryClass;

  protected AbstractServiceFactory(WebEnv webEnv,
      Class<? extends SyncService.Factory<?>> factoryClass) {
    this.webEnv = webEnv;
    this.factoryClass = factoryClass;
  }

  @Override
  public SyncService create(String param) {
    // The factory is looked up on every call and not kept. param becomes the single @Assisted
    // string of the service, such as a user name or role id.
    return webEnv.webInjector.getInstance(factoryClass).create(param);
  }
}
