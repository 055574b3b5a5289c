/*
 * Guice module that registers the assisted factory for GerritRequestCreator. It also fills a
 * DynamicSet of EndpointAuthorizer with five implementations, one each for repository, change,
 * version, quality gate and project endpoints. Code that injects DynamicSet<EndpointAuthorizer>
 * sees every member bound here.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.repository.browser.GerritRequestCreator;
import com.galroto.gerrit.repository.browser.auth.ChangeAuthorizer;
import com.galroto.gerrit.repository.browser.auth.EndpointAuthorizer;
import com.galroto.gerrit.repository.browser.auth.ProjectAuthorizer;
import com.galroto.gerrit.repository.browser.auth.QualityGateAuthorizer;
import com.galroto.gerrit.repository.browser.auth.RepositoryAuthorizer;
import com.galroto.gerrit.repository.browser.auth.VersionAuthorizer;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

@Singleton
public class ContainerModule extends FactoryModule{
  @Override
  protected void configure() {
    factory(GerritRequestCreator.Factory.class);

    // setOf declares the set so that it exists independently of the bindings. Each bind then adds
    // one member, and Scopes.SINGLETON makes each member a single shared instance.
    DynamicSet.setOf(binder(), EndpointAuthorizer.class);
    DynamicSet.bind(binder(), EndpointAuthorizer.class)
        .to(RepositoryAuthorizer.class).in(Scopes.SINGLETON);
    DynamicSet.bind(binder(), EndpointAuthorizer.class)
        .to(ChangeAuthorizer.class).in(Scopes.SINGLETON);
    DynamicSet.bind(binder(), EndpointAuthorizer.class)
        .to(VersionAuthorizer.class).in(Scopes.SINGLETON);
    DynamicSet.bind(binder(), EndpointAuthorizer.class)
        .to(QualityGateAuthorizer.class).in(Scopes.SINGLETON);
    DynamicSet.bind(binder(), EndpointAuthorizer.class)
        .to(ProjectAuthorizer.class).in(Scopes.SINGLETON);
  }
}
