/*
 * Runs a callable as a given user outside Gerrit's usual servlet path. callInScope wraps the
 * callable in a ManualRequestContext for that user. For the outermost call on a thread it also
 * wraps it in a fresh Guice request scope. The per-thread inScope flag is the only shared state:
 * nested calls see it set, skip the scope and only switch the user. getScopedInstance looks types
 * up in the web injector held by WebEnv.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.WebEnv;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.util.ManualRequestContext;
import com.google.gerrit.server.util.ThreadLocalRequestContext;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletScopes;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Runs Gerrit's REST views for API requests, which do not pass through Gerrit's own servlet
 * filters: each call gets a Guice request scope and a Gerrit request context of the given user.
 */
@Singleton
public class RestRequestManager {
    /**
     * Marks, per thread, whether a Guice request scope is already open on that thread; it starts
     * false, so the first call on a thread opens one.
     */
    private static final ThreadLocal<Boolean> inScope = ThreadLocal.withInitial(() -> false);

    private final Provider<WebEnv> env;
    private final SchemaFactory<ReviewDb> schemaFactory;
    private final ThreadLocalRequestContext requestContext;

    @Inject
    RestRequestManager(Provider<WebEnv> env, SchemaFactory<ReviewDb> schemaFactory,
            ThreadLocalRequestContext requestContext) {
        this.env = env;
        this.schemaFactory = schemaFactory;
        this.requestContext = requestContext;
    }

    /**
     * A call made inside another one keeps the outer request scope (Guice allows one per thread)
     * and only switches the user.
     */
    public <T> T callInScope(CurrentUser user, Callable<T> callable) throws Exception {
        // The context is opened inside the callable, so both the scoped path and the nested path
        // get it. It is closed when the callable returns or throws.
        Callable<T> inContext = () -> {
            try (ManualRequestContext ctx = new ManualRequestContext(user, schemaFactory, requestContext)) {
                return callable.call();
            }
        };
        if (inScope.get()) {
            return inContext.call();
        }
        // Set before scopeRequest runs, so any call made from within the callable sees true and
        // takes the nested path.
        inScope.set(true);
        try {
            return ServletScopes.scopeRequest(inContext, Collections.<Key<?>, Object>emptyMap()).call();
        } finally {
            // remove drops this thread's value, so the next get() returns the initial false again.
            // It sits in finally, so a failing callable still clears the flag.
            inScope.remove();
        }
    }

    /**
     * An instance from the injector that also sees Gerrit's HTTP bindings.
     */
    public <T> T getScopedInstance(Class<T> type) {
        // env is a Provider, so WebEnv is fetched on every call rather than once at construction.
        return env.get().webInjector.getInstance(type);
    }
}
