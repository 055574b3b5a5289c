/*
 * A Guice module base that adds helpers to register implementations in Gerrit DynamicSets, to bind
 * one DroppingSchedulerNotifier under an annotation, and to install assisted-injection factories
 * given as TypeLiterals.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.lang.annotation.Annotation;

/**
 * FactoryModule with shorthands for dynamic set members and for assisted factories of generic
 * types.
 */
public abstract class DynamicSetModule extends FactoryModule {

    protected <T> void bindDynamicSet(Class<T> type, Class<? extends T> impl) {
        DynamicSet.bind(binder(), type).to(impl);
    }

    protected <T> void bindEagerlyDynamicSet(Class<T> type, Class<? extends T> impl) {
        // An eager singleton, so the instance is built when the injector is created and not on
        // first use.
        DynamicSet.bind(binder(), type).to(impl).asEagerSingleton();
    }

    /**
     * One notifier serves both the annotated injection points and the set of all notifiers, so
     * that its lifecycle and its listeners see the same instance.
     */
    protected void bindDroppingSchedulerNotifier(Class<? extends Annotation> annotation) {
        DroppingSchedulerNotifier notifier = new DroppingSchedulerNotifier(annotation);
        bind(DroppingSchedulerNotifier.class).annotatedWith(annotation).toInstance(notifier);
        DynamicSet.bind(binder(), DroppingSchedulerNotifier.class).toInstance(notifier);
    }

    protected <F> void factory(TypeLiteral<F> factory) {
        // The TypeLiteral overload of FactoryModuleBuilder keeps the type arguments of a generic
        // factory interface, which a Class object cannot carry.
        install(new FactoryModuleBuilder().build(factory));
    }
}
