/*
 * Caches the external system's SCM adapter parameters as a name-to-value map stored under one
 * fixed key in a Gerrit-visible loading cache named scm_adapter_params. The loader builds the map
 * from the SOAP named-value arrays given by TeamForgeScmAdapterParametersProvider. The accessors
 * read single entries from it: missing or empty values come back as absent Optionals, and flags
 * fall back to defaults. The static factories register the cache, optionally with a timeout, and
 * invalidateAll makes the next read load again.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.gerrit.DynamicSetModule;
import com.galroto.gerrit.annotations.TeamForgeDefaultUseInternalCodeBrowser;
import com.galroto.gerrit.providers.TeamForgeScmAdapterParametersProvider;
import com.galroto.gerrit.workers.RefreshExternalSystemEventListener;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Singleton
public class TeamForgeScmAdapterParametersCache {
  public static final String LFS_MAX_OBJECT_SIZE = "LFSMaxObjectSize";

  private static final String CACHE_NAME = "scm_adapter_params";
  private static final String SCM_VIEWER_URL_PARAM = "ScmViewerUrl";
  private static final String USE_INTERNAL_BROWSER_PARAM = "UseInternalCodeBrowser";
  private static final String ENFORCE_HISTORY_PROTECTION = "EnforceHistoryProtection";

  private final LoadingCache<String, Map<String, String>> cache;
  private final boolean defUseInternalCodeBrowser;

  /**
   * Without a timeout, the helper's default cache settings apply.
   */
  private static CacheModule module() {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
        new TypeLiteral<Map<String, String>>() {}, TeamForgeScmAdapterParametersCacheLoader.class);
  }

  private static CacheModule module(long timeout) {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
        new TypeLiteral<Map<String, String>>() {}, TeamForgeScmAdapterParametersCacheLoader.class,
        timeout);
  }

  public static CacheModule module(Optional<Long> timeout) {

    if (timeout.isPresent()) {
      return module(timeout.get());
    } else {
      return module();
    }
  }

  /**
   * With a timeout, only the cache module is returned. Without one,
   * RefreshExternalSystemEventListener is also added to the EventListener dynamic set.
   */
  public static Module moduleWithListener(Optional<Long> timeout) {

    if (timeout.isPresent()) {
      return module(timeout.get());
    } else {
      return new DynamicSetModule() {
        @Override
        protected void configure() {
          install(TeamForgeScmAdapterParametersCache.module());
          bindDynamicSet(EventListener.class, RefreshExternalSystemEventListener.class);
        }
      };
    }
  }

  @Inject
  TeamForgeScmAdapterParametersCache(
      @Named(CACHE_NAME) LoadingCache<String, Map<String, String>> cache,
      @TeamForgeDefaultUseInternalCodeBrowser boolean defUseInternalCodeBrowser) {
    this.cache = cache;
    this.defUseInternalCodeBrowser = defUseInternalCodeBrowser;
  }

  public Optional<String> get(String paramName) {
    // Every parameter shares this one key, so a single load fetches them all, and the loader
    // ignores the key it receives.
    Map<String, String> params = cache.getUnchecked("EXTERNAL_SYSTEM");
    return Optional.fromNullable(params.get(paramName));
  }

  public Optional<String> getScmViewerUrl() {
    return get(SCM_VIEWER_URL_PARAM);
  }

  public boolean isUseInternalCodeBrowser() {
    // The fallback comes from the injected @TeamForgeDefaultUseInternalCodeBrowser value.
    return getBoolean(USE_INTERNAL_BROWSER_PARAM, defUseInternalCodeBrowser);
  }

  public Optional<String> getLfsMaxObjectSize() {
    return get(LFS_MAX_OBJECT_SIZE);
  }

  public boolean isEnforceHistoryProtection() {
    // History protection stays on unless the parameter is present and not "true".
    return getBoolean(ENFORCE_HISTORY_PROTECTION, true);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  private boolean getBoolean(String paramName, boolean defaultValue) {
    Optional<String> value = get(paramName);
    if (value.isPresent()) {
      // Only "true", in any letter case, gives true. A present "yes" or "1" gives false, while an
      // absent value, which includes an empty string, gives the default.
      return value.get().toLowerCase().equals("true");
    }
    return defaultValue;
  }

  static class TeamForgeScmAdapterParametersCacheLoader
      extends CacheLoader<String, Map<String, String>> {
    private final TeamForgeScmAdapterParametersProvider params;

    @Inject
    TeamForgeScmAdapterParametersCacheLoader(TeamForgeScmAdapterParametersProvider params) {
      this.params = params;
    }

    @Override
    public Map<String, String> load(String system) throws Exception {
      Optional<SoapNamedValues> soapValues = params.get();

      if (soapValues.isPresent()) {
        String[] names = soapValues.get().getNames();
        // No response or an empty names array gives an empty map, so every get returns absent.
        if (names.length > 0) {
          Map<String, String> params = new LinkedHashMap<>(names.length);
          String[] values = soapValues.get().getValues();

          // A length mismatch throws IllegalStateException and the load fails, which getUnchecked
          // surfaces as an UncheckedExecutionException.
          Preconditions.checkState(values.length == names.length);
          for (int i = 0; i < names.length; i++) {
            String value = values[i];
            // Empty strings are stored as null so that get reports them as absent, and the
            // LinkedHashMap keeps the order of the names.
            params.put(names[i], Strings.isNullOrEmpty(value) ? null : value);
          }

          return params;
        }
      }

      return Collections.emptyMap();
    }
  }
}
