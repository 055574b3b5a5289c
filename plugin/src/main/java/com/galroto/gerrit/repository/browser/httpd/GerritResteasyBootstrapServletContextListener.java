/*
 * Bootstraps RESTEasy inside the servlet context through its Guice integration. The listener hands
 * RESTEasy two modules: one binds the REST resources, mappers and filters, and the other binds the
 * message body providers. Both modules are themselves injected, so their dependencies come from
 * the injector that creates this listener.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;

import java.util.List;

import javax.servlet.ServletContext;

import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;
import org.jboss.resteasy.plugins.providers.DefaultTextPlain;
import org.jboss.resteasy.plugins.providers.InputStreamProvider;
import org.jboss.resteasy.plugins.providers.StringTextStar;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

@Singleton
class GerritResteasyBootstrapServletContextListener extends
    GuiceResteasyBootstrapServletContextListener {

  private final SerializersModule serializersModule;
  private final ResteasyResourcesModule resourcesModule;

  @Inject
  GerritResteasyBootstrapServletContextListener(SerializersModule serializersModule,
      ResteasyResourcesModule resourcesModule) {
    this.resourcesModule = resourcesModule;
    this.serializersModule = serializersModule;
  }

  @Override
  protected List<Module> getModules(ServletContext context) {
    // RESTEasy's Guice integration registers the bound resource and provider classes from the
    // modules in this list. The list holds exactly these two modules.
    return Lists.<Module> newArrayList(resourcesModule, serializersModule);
  }

  @Singleton
  private static class SerializersModule extends AbstractModule {
    @Override
    protected void configure() {
      // Plain text, JSON through Jackson 2, and raw InputStream bodies are the media handlers this
      // module binds.
      bind(StringTextStar.class);
      bind(ResteasyJackson2Provider.class);
      bind(DefaultTextPlain.class);
      bind(InputStreamProvider.class);
    }
  }

}
