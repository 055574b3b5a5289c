/*
 * Picks, on each get(), which of several implementation classes of T to build, according to the
 * TeamForge version handled by TeamForgeVersionProvider. Subclasses pass one class per version
 * range. The shorter constructors repeat their last class for every later version, so every
 * constructor ends in the six-class one. get() passes the prebuilt VersionSpecific callback to
 * versionProvider.runOnVersion, and whichever of its methods is run asks env.webInjector for the
 * matching class.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.providers.TeamForgeVersionProvider.VersionSpecific;
import com.google.inject.Provider;

public abstract class AbstractProviderProvider<T> implements Provider<T> {
  private final VersionSpecific<T> versionSpecific;
  private final TeamForgeVersionProvider versionProvider;

  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider, WebEnv env,
      Class<? extends T> tf62Provider, Class<? extends T> tf70Provider) {
    // With classes A for 6.2 and B for 7.0, B also serves 8.0, 8.1, 16.7 and the next version.
    this(versionProvider, env, tf62Provider, tf70Provider, tf70Provider, tf70Provider, tf70Provider,
        tf70Provider);
  }

  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider, WebEnv env,
      Class<? extends T> tf62Provider, Class<? extends T> tf70Provider,
      Class<? extends T> tf80Provider) {
    // The 8.0 class fills the 8.1, 16.7 and next-version slots.
    this(versionProvider, env, tf62Provider, tf70Provider, tf80Provider, tf80Provider, tf80Provider,
        tf80Provider);
  }

  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider, WebEnv env,
      Class<? extends T> tf62Provider, Class<? extends T> tf70Provider,
      Class<? extends T> tf80Provider, Class<? extends T> tf81Provider) {
    this(versionProvider, env, tf62Provider, tf70Provider, tf80Provider, tf81Provider, tf81Provider,
        tf81Provider);
  }

  /**
   * The last two arguments are the 16.7 class and then the class for runOnNextVersion, in that
   * order.
   */
  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider, WebEnv env,
      Class<? extends T> tf62Provider, Class<? extends T> tf70Provider,
      Class<? extends T> tf80Provider, Class<? extends T> tf81Provider,
      Class<? extends T> tf167Provider, Class<? extends T> tf1610Provider) {
    this.versionProvider = versionProvider;

    // env is read inside each method, so the web injector is consulted only when get() runs, not
    // at construction.
    this.versionSpecific = new VersionSpecific<T>() {
      @Override
      public T runOn62Version() {
        return env.webInjector.getInstance(tf62Provider);
      }

      @Override
      public T runOn70Version() {
        return env.webInjector.getInstance(tf70Provider);
      }

      @Override
      public T runOn80Version() {
        return env.webInjector.getInstance(tf80Provider);
      }

      @Override
      public T runOn81Version() {
        return env.webInjector.getInstance(tf81Provider);
      }

      // The last constructor argument, tf1610Provider, serves runOnNextVersion, while
      // tf167Provider serves runOn167Version below.
      @Override
      public T runOnNextVersion() {
        return env.webInjector.getInstance(tf1610Provider);
      }

      @Override
      public T runOn167Version() {
        return env.webInjector.getInstance(tf167Provider);
      }
    };
  }

  @Override
  public T get() {
    // Nothing is cached here, so every call repeats the version dispatch and the injector lookup.
    return versionProvider.runOnVersion(versionSpecific);
  }
}
