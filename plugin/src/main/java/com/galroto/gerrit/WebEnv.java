/*
 * Holds a web injector and supplies Gerrit's HTTP binding module, read by reflection. When Gerrit
 * gives no such module, an empty module takes its place, so a caller can always install whatever
 * getGerritHttpModule returns.
 */
package com.galroto.gerrit;

import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.lang.reflect.Method;

/**
 * Holds the web injector of a plugin HTTP server: a child of the plugin injector that also sees
 * Gerrit's HTTP bindings (current user, request context).
 */
public class WebEnv {
    /**
     * This public final field is set only by the constructor and has no getter.
     */
    public final Injector webInjector;

    public WebEnv(Injector webInjector) {
        this.webInjector = webInjector;
    }

    /**
     * Gerrit's HTTP bindings as Gerrit hands them to a plugin's HTTP module. The getter is not
     * public, so it is reached by reflection; without a Gerrit HTTP server there are none.
     */
    public static Module getGerritHttpModule(PluginGuiceEnvironment env) {
        try {
            Method getter = PluginGuiceEnvironment.class.getDeclaredMethod("getHttpModule");
            // Without this call, invoke on the non-public method would throw
            // IllegalAccessException, which the catch below would wrap.
            getter.setAccessible(true);
            Module module = (Module) getter.invoke(env);
            if (module != null) {
                return module;
            }
        } catch (ReflectiveOperationException e) {
            // Covers both a missing getHttpModule (NoSuchMethodException) and a failing invoke,
            // and turns either into an unchecked error.
            throw new IllegalStateException("Cannot read Gerrit's HTTP bindings", e);
        }
        // A null module lands here, and installing this empty module adds no bindings.
        return new AbstractModule() {
            @Override
            protected void configure() {
            }
        };
    }
}
