/*
 * Picks the cache modifier that matches the connected server version. get hands a version callback
 * to TeamForgeVersionProvider.runOnVersion, which invokes the method for the detected version, and
 * that method fetches the implementation from the web injector. Only runOn62Version yields the
 * mapping-building modifier; every other callback delegates to runOn70Version and so yields the
 * no-op modifier.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.providers.TeamForgeVersionProvider;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class UserGroupMappingCacheModifierProvider implements Provider<UserGroupMappingCacheModifier> {

  private final TeamForgeVersionProvider versionProvider;
  private final TeamForgeVersionProvider.VersionSpecific<UserGroupMappingCacheModifier> cacheModifierVersionSpecific;

  @Inject
  UserGroupMappingCacheModifierProvider(final TeamForgeVersionProvider versionProvider,
                                        final WebEnv env) {
    this.versionProvider = versionProvider;
    // The callback object is built once and reused by every get call; both modifier classes are
    // singletons, so repeated lookups return the same instance from the web injector.
    this.cacheModifierVersionSpecific = new TeamForgeVersionProvider.VersionSpecific<UserGroupMappingCacheModifier>() {
      @Override
      public UserGroupMappingCacheModifier runOn62Version() {
        return env.webInjector.getInstance(UserGroupMappingCache62Modifier.class);
      }

      @Override
      public UserGroupMappingCacheModifier runOn70Version() {
        return env.webInjector.getInstance(UserGroupMappingCache70Modifier.class);
      }

			@Override
			public UserGroupMappingCacheModifier runOn80Version() {
				return runOn70Version();
			}

			@Override
			public UserGroupMappingCacheModifier runOn81Version() {
				return runOn70Version();
			}

			@Override
			public UserGroupMappingCacheModifier runOn167Version() {
				return runOn70Version();
			}

      // Versions without their own callback fall through to the no-op modifier.
      @Override
      public UserGroupMappingCacheModifier runOnNextVersion() {
        return runOn70Version();
      }
    };
  }
  @Override
  public UserGroupMappingCacheModifier get() {
    // Resolved on each call rather than cached, so the choice follows whatever version the
    // provider reports at that moment.
    return versionProvider.runOnVersion(cacheModifierVersionSpecific);
  }
}
