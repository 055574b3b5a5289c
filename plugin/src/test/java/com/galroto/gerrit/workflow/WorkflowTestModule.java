/*
 * Guice module of the test plugin; its one binding adds CnPredicateProvider as a member of
 * Gerrit's DynamicSet of PredicateProvider extensions.
 */
package com.galroto.gerrit.workflow;

import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.rules.PredicateProvider;
import com.google.inject.AbstractModule;

/**
 * Test plugin module: registers the cn predicates, as the history-protection plugin's module does.
 */
public class WorkflowTestModule extends AbstractModule {
    @Override
    protected void configure() {
        DynamicSet.bind(binder(), PredicateProvider.class).to(CnPredicateProvider.class);
    }
}
