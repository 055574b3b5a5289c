/*
 * Entry point for the plugin's TeamForge setup: it hands out integration session ids and runs the
 * init steps that fit the detected TeamForge version. The nested provider builds a separate Guice
 * injector from TeamForgeSyncInitModule, makes sure the external system id exists, and only then
 * takes the handler from that injector. The injected Injector is then used to build the
 * version-specific handler chosen in initWithTeamForge.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.providers.TeamForgeVersionProvider;
import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class TeamForgeInitHandler {
  private final TeamForgeSessionIdProvider sessionIdProvider;
  private final TeamForgeVersionProvider versionProvider;
  private final Injector configurator;
  private final ConsoleUI ui;
  
  /**
   * Each get builds a fresh injector, so handlers from separate calls do not share that injector's
   * singletons.
   */
  public static class TeamForgeInitHandlerProvider implements Provider<TeamForgeInitHandler> {
    private final Provider<TeamForgeSyncInitModule> moduleProvider;
    
    @Inject public TeamForgeInitHandlerProvider(Provider<TeamForgeSyncInitModule> moduleProvider) {
      this.moduleProvider = moduleProvider;
    }

    @Override
    public TeamForgeInitHandler get() {
      TeamForgeSyncInitModule initModule = moduleProvider.get();
      Injector initCreator = Guice.createInjector(initModule);
      ExternalSystemIdEnsurer ensurer = initCreator.getInstance(ExternalSystemIdEnsurer.class);
      // This runs before the handler is created, so the external system id is in place before any
      // version-specific init.
      ensurer.ensure();
      return initCreator.getInstance(TeamForgeInitHandler.class);
    }
  }

  @Inject TeamForgeInitHandler(TeamForgeSessionIdProvider sessionProvider, TeamForgeVersionProvider versionProvider, Injector configurator, ConsoleUI ui) {
    sessionIdProvider = sessionProvider;
    this.versionProvider = versionProvider;
    this.configurator = configurator;
    this.ui = ui;
  }

  public Optional<String> getSessionId() throws AuthException {
    return sessionIdProvider.get();
  }

  /**
   * Returns the chosen handler's result. A RuntimeException raised while detecting the version or
   * running init is reported on the console and gives false.
   */
  public boolean initWithTeamForge() {
    try {
      TeamForgeVersionInitHandler versionInitHandler =
          versionProvider.runOnVersion(new TeamForgeVersionProvider.VersionSpecific<TeamForgeVersionInitHandler>() {
            @Override
            public TeamForgeVersionInitHandler runOn62Version() {
              ui.message("TeamForge 6.2 was detected\n");
              return configurator.getInstance(TeamForge62InitHandler.class);
            }

            @Override
            public TeamForgeVersionInitHandler runOn70Version() {
              ui.message("TeamForge 7.0 or newer was detected\n");
              return configurator.getInstance(TeamForge70InitHandler.class);
            }

            @Override
            public TeamForgeVersionInitHandler runOn80Version() {
              ui.message("TeamForge 8.0 or newer was detected\n");
              return configurator.getInstance(TeamForge80InitHandler.class);
            }

            @Override
            public TeamForgeVersionInitHandler runOn81Version() {
              // Versions 8.1 and 16.7 reuse the 8.0 handler and print the 8.0 message.
              return runOn80Version();
            }

            @Override
            public TeamForgeVersionInitHandler runOn167Version() {
              return runOn80Version();
            }

            @Override
            public TeamForgeVersionInitHandler runOnNextVersion() {
              // Any version past those listed goes to the 16.10 handler.
              ui.message("TeamForge 16.10 or newer was detected\n");
              return configurator.getInstance(TeamForge1610InitHandler.class);
            }

          });
      return versionInitHandler.initWithTeamForge();
    } catch (RuntimeException ex) {
      ui.error("TeamForge version can't be determined. Init failed with exception %s.", ex.getMessage());
      return false;
    }
  }
}
