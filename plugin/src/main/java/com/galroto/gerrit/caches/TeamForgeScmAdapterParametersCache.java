/*
 * Caches the external system's SCM adapter parameters as one name-to-value map, which the nested
 * loader builds from TeamForgeScmAdapterParametersProvider. Every accessor goes through get, which
 * loads the whole map on first use or after invalidateAll and then looks up a single name. Blank
 * values are stored as null, so they read as absent. Boolean parameters are true only when the
 * lowercased text equals "true", and fall back to a default when absent. The static factories
 * choose a timed or untimed cache binding, and moduleWithListener also binds an event listener in
 * the untimed case.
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
  private static final String USE_INTERNAL_BROWSER_PARAM =
      "UseInternalCodeBrowser";
  private static final String ENFORCE_HISTORY_PROTECTION =
    "EnforceHistoryProtection";
  /**
   * Within this class only the key "EXTERNAL_SYSTEM" is ever requested, so the cache holds at most
   * that one map.
   */
  private final LoadingCache<String, Map<String, String>> cache;
  /**
   * Result of isUseInternalCodeBrowser when the parameter is missing or blank.
   */
  private final boolean defUseInternalCodeBrowser;

  private static CacheModule module() {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
        new TypeLiteral<Map<String, String>>() {
        }, TeamForgeScmAdapterParametersCacheLoader.class);
  }

  private static CacheModule module(long timeout) {
    return GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
        new TypeLiteral<Map<String, String>>() {
        }, TeamForgeScmAdapterParametersCacheLoader.class, timeout);
  }

  /**
   * A present timeout selects the timed binding and an absent one selects the untimed binding; the
   * unit is whatever GerritVisibleLoadingCacheHelper expects.
   */
  public static CacheModule module(Optional<Long> timeout) {
    if (timeout.isPresent()) {
      return module(timeout.get());
    }

    return module();
  }

  /**
   * With a timeout this returns only the timed cache module and binds no listener. Without one it
   * installs the untimed module and adds RefreshExternalSystemEventListener to the EventListener
   * dynamic set.
   */
  public static Module moduleWithListener(Optional<Long> timeout) {
    if (timeout.isPresent()) {
      return module(timeout.get());
    }

    return new DynamicSetModule() {
      @Override
      protected void configure() {
        install(module());
        bindDynamicSet(EventListener.class,
            RefreshExternalSystemEventListener.class);
      }
    };
  }

  @Inject
  TeamForgeScmAdapterParametersCache(@Named(CACHE_NAME)
                        LoadingCache<String, Map<String, String>> cache,
          @TeamForgeDefaultUseInternalCodeBrowser boolean
              defUseInternalCodeBrowser) {
    this.cache = cache;
    this.defUseInternalCodeBrowser = defUseInternalCodeBrowser;
  }

  /**
   * getUnchecked surfaces loader failures as unchecked exceptions. Unknown names and blank values
   * both come back absent, because load stored blanks as null.
   */
  public Optional<String> get(String paramName) {
    Map<String, String> params =
        cache.getUnchecked("EXTERNAL_SYSTEM");
    return Optional.fromNullable(params.get(paramName));
  }

  public Optional<String> getScmViewerUrl() {
    return get(SCM_VIEWER_URL_PARAM);
  }

  public boolean isUseInternalCodeBrowser() {
    return getBoolean(USE_INTERNAL_BROWSER_PARAM, defUseInternalCodeBrowser);
  }

  public Optional<String> getLfsMaxObjectSize() {
    return get(LFS_MAX_OBJECT_SIZE);
  }

  /**
   * A missing or blank parameter counts as enabled.
   */
  public boolean isEnforceHistoryProtection() {
    return getBoolean(ENFORCE_HISTORY_PROTECTION, true);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  /**
   * Examples: "TRUE" or "true" gives true, "yes" gives false, and "" gives defaultValue because
   * load turned the blank into null.
   */
  private boolean getBoolean(String paramName, boolean defaultValue) {
    Optional<String> value = get(paramName);
    if (value.isPresent()) {
      return value.get().toLowerCase().equals(Boolean.TRUE.toString());
    } else {
      return defaultValue;
    }
  }

  static class TeamForgeScmAdapterParametersCacheLoader extends
      CacheLoader<String, Map<String, String>> {
    private final TeamForgeScmAdapterParametersProvider params;

    @Inject
    TeamForgeScmAdapterParametersCacheLoader(
        TeamForgeScmAdapterParametersProvider params) {
      this.params = params;
    }

    @Override
    public Map<String, String> load(String system) throws Exception {
      // The system key is ignored. An absent provider result or an empty name array yields an
      // empty map, so every lookup is absent until the next load.
      Optional<SoapNamedValues> soapValues = params.get();
      if (soapValues.isPresent()
          && soapValues.get().getNames().length > 0) {
        String[] names = soapValues.get().getNames();
        // LinkedHashMap keeps the provider's order. If a name repeats, the later value replaces
        // the earlier one.
        Map<String, String> params = new LinkedHashMap<>(names.length);
        String[] values = soapValues.get().getValues();
        // Names and values are parallel arrays. A length mismatch throws IllegalStateException out
        // of load, and get then fails instead of caching a partial map.
        Preconditions.checkState(values.length == names.length);
        for (int i = 0; i < names.length; i++) {
          String value = values[i];
          params.put(names[i], Strings.isNullOrEmpty(value) ? null : value);
        }
        return params;
      }

      return Collections.emptyMap();
    }
  }
}
