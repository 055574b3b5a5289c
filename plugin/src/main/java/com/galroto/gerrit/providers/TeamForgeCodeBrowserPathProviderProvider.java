/*
 * Chooses the code browser path provider by server version. The base class receives six class
 * slots: the first four report no path, and the last two report the fixed default path.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeCodeBrowserPathProviderProvider extends
      AbstractProviderProvider<TeamForgeCodeBrowserPathProvider> {

      @Inject
      protected TeamForgeCodeBrowserPathProviderProvider(
            TeamForgeVersionProvider versionProvider, WebEnv env) {

            super(versionProvider, env,
                  TeamForgeCodeBrowserPathProvider62.class,
                  TeamForgeCodeBrowserPathProvider62.class,
                  TeamForgeCodeBrowserPathProvider62.class,
                  TeamForgeCodeBrowserPathProvider62.class,
                  TeamForgeCodeBrowserPathProvider16x.class,
                  TeamForgeCodeBrowserPathProvider16x.class);
      }
}
