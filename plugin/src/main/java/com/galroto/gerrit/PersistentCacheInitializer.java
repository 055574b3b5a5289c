/*
 * Passes the site path and the secure store class name to PluginCacheInitializer. In addModules it
 * registers three cache modules: the persistency module of the cache parameters and the modules of
 * the two cached queues.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.caches.CacheParameters;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectsCachedQueue;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.file.Path;

/**
 * The notification plugin's persistent caches: cache parameters and the queues of commit objects
 * and revision updates waiting for TeamForge, kept across restarts.
 */
@Singleton
public class PersistentCacheInitializer extends PluginCacheInitializer {

    @Inject
    PersistentCacheInitializer(@SitePath Path sitePath,
            @SecureStoreClassName String secureStoreClassName) {
        // Both values come from Gerrit's own bindings for the site path and the secure store class
        // name.
        super(sitePath, secureStoreClassName);
    }

    @Override
    protected void addModules() {
        addModule(CacheParameters.PERSISTENCY_MODULE);
        addModule(TeamForgeCommitObjectsCachedQueue.module());
        addModule(GerritRevUpdatesCachedQueue.module());
    }
}
