// Stands in for Gerrit's webhooks plugin (not on Maven Central): the members the TeamForge
// notification code calls.
package com.googlesource.gerrit.plugins.webhooks;

import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.git.WorkQueue;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.internal.UniqueAnnotations;

import java.util.concurrent.ScheduledExecutorService;

/** Posts every project event to the remotes of the project's webhooks config. */
public class Module extends FactoryModule {
  private final ProcessorModule processors;

  public Module(ProcessorModule processors) {
    this.processors = processors;
  }

  @Override
  protected void configure() {
    bind(ScheduledExecutorService.class).annotatedWith(WebHooksExecutor.class)
        .toProvider(ExecutorProvider.class);
    bind(ExecutorProvider.class).in(Scopes.SINGLETON);
    bind(LifecycleListener.class).annotatedWith(UniqueAnnotations.create())
        .to(ExecutorProvider.class);
    factory(PostTask.Factory.class);
    factory(RemoteConfig.Factory.class);
    DynamicSet.bind(binder(), EventListener.class).to(EventHandler.class);
    install(processors);
  }

  /** The post pool, shut down with the plugin. */
  @Singleton
  static class ExecutorProvider implements Provider<ScheduledExecutorService>, LifecycleListener {
    private final ScheduledExecutorService executor;

    @Inject
    ExecutorProvider(WorkQueue workQueue, Configuration cfg) {
      executor = workQueue.createQueue(cfg.getThreadPoolSize(), "WebHooks");
    }

    @Override
    public ScheduledExecutorService get() {
      return executor;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
      executor.shutdownNow();
    }
  }
}
