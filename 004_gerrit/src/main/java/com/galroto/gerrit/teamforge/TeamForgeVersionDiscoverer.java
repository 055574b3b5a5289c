/*
 * Finds out which TeamForge release the server talks to and caches the answer in
 * SharedTeamForgeStatus, so later calls skip discovery. On a cache miss, get() builds a standalone
 * Guice injector from a local module (database, schema, repository manager and config bindings),
 * the injected ConfigurationModule and a RemoteModule. It then asks that injector for a
 * DiscoveryPerformer, whose constructor does the probing. getTypeFromConfiguration builds a second
 * small injector only to resolve the database DataSourceType named in the server config.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ConfigurationModule;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicMap;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.metrics.DisabledMetricMaker;
import com.google.gerrit.metrics.MetricMaker;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.GerritServerConfigModule;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.LocalDiskRepositoryManager;
import com.google.gerrit.server.notedb.ConfigNotesMigration;
import com.google.gerrit.server.schema.DataSourceModule;
import com.google.gerrit.server.schema.DataSourceProvider;
import com.google.gerrit.server.schema.DataSourceType;
import com.google.gerrit.server.schema.DatabaseModule;
import com.google.gerrit.server.schema.SchemaModule;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.nio.file.Path;
import java.util.LinkedList;

import javax.sql.DataSource;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Discovers the version of TF and keeps it in the shared TeamForge status.
 */
@Singleton
public class TeamForgeVersionDiscoverer {
  /**
   * The two RuntimeExceptions thrown by DiscoveryPerformer carry messages with exactly the same
   * text as these constants.
   */
  public static final String TF_API_VERSION_CANT_BE_DETERMINED = "TF API version can't be determined";
  public static final String TF_API_VERSION_CALL_FAILED = "TF API version call failed";

  /**
   * Declared in ascending order of code, and each code is the constant's name suffix as an int,
   * e.g. VERSION_81 has code 81.
   */
  public enum Version {
    VERSION_62(62),
    VERSION_70(70),
    VERSION_80(80),
    VERSION_81(81),
    VERSION_167(167),
    VERSION_1610(1610);

    public final int code;

    Version(int code) {
      this.code = code;
    }
  }

  private final Config config;
  private final Path sitePath;
  private final SecureStore secureStore;
  private final ConfigurationModule configModule;
  private final Provider<PersonIdent> serverIdent;
  private final SharedTeamForgeStatus sharedStatus;

  @Inject
  TeamForgeVersionDiscoverer(
      SecureStore secureStore,
      ConfigurationModule configModule,
      SharedTeamForgeStatus sharedStatus,
      @SitePath Path sitePath,
      @GerritServerConfig Config config,
      @GerritPersonIdent Provider<PersonIdent> serverIdent) {
    this.config = config;
    this.sitePath = sitePath;
    this.serverIdent = serverIdent;
    this.configModule = configModule;
    this.sharedStatus = sharedStatus;
    this.secureStore = secureStore;
  }

  /**
   * Returns the cached version when one is present; otherwise it runs discovery, stores the result
   * and returns it. A failed discovery throws before setVersion is reached, so nothing is cached
   * and the next call probes again.
   */
  public Version get() {
    Optional<Version> savedVersion = this.sharedStatus.getVersion();
    if (savedVersion.isPresent()) {
      return savedVersion.get();
    }
    // Discover version
    LinkedList<Module> modules = new LinkedList<Module>();

    // Bindings needed to build the remote clients outside the server's main injector; they reuse
    // the site path, server config and secure store this object was constructed with.
    Module additionalConfigurationModule =
        new AbstractModule() {
          @Override
          protected void configure() {

            install(new SchemaModule());
            install(new DatabaseModule());
            install(new ConfigNotesMigration.Module());
            install(new LocalDiskRepositoryManager.Module());

            // Any injection of GitReferenceUpdated in this injector receives null.
            bind(GitReferenceUpdated.class).toProvider(Providers.<GitReferenceUpdated>of(null));
            bind(MetricMaker.class).to(DisabledMetricMaker.class);
            bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
            bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(config);
            bind(SecureStore.class).toInstance(secureStore);
            bind(DataSourceProvider.Context.class).toInstance(DataSourceProvider.Context.MULTI_USER);
            bind(Key.get(DataSource.class, Names.named("ReviewDb")))
                .toProvider(DataSourceProvider.class)
                .in(Scopes.SINGLETON);
            // serverIdent.get() runs while the injector is being built; when it yields null,
            // SharedTeamForgeStatus is redirected to its NoOp implementation, inside this injector
            // only.
            if (serverIdent.get() == null) {
              bind(SharedTeamForgeStatus.class).to(SharedTeamForgeStatus.NoOp.class);
            }
            DynamicMap.mapOf(binder(), new TypeLiteral<Cache<?, ?>>() {});
            DynamicSet.setOf(binder(), GitReferenceUpdatedListener.class);
            // This builds a further injector during configure(), so a bad database.type makes the
            // createInjector call below fail.
            DataSourceType type = getTypeFromConfiguration();
            bind(DataSourceType.class).toInstance(type);
          }
        };

    modules.add(additionalConfigurationModule);
    modules.add(this.configModule);
    modules.add(new RemoteModule());

    // A new injector is built on every cache miss; getInstance runs the DiscoveryPerformer
    // constructor, which makes the remote calls, and Guice reports any exception from it wrapped
    // in a ProvisionException.
    Injector configurator = Guice.createInjector(modules);
    DiscoveryPerformer performed = configurator.getInstance(DiscoveryPerformer.class);

    this.sharedStatus.setVersion(performed.version);

    return performed.version;
  }

  /**
   * Looks up the DataSourceType that DataSourceModule binds under the lowercased database.type,
   * e.g. "PostgreSQL" selects the binding named "postgresql"; a missing or empty type falls back
   * to "postgresql". A name with no such binding makes getInstance throw a Guice
   * ConfigurationException.
   */
  private DataSourceType getTypeFromConfiguration() {
    String dbType = config.getString("database", null, "type");
    if (Strings.isNullOrEmpty(dbType)) {
      dbType = "postgresql"; // implicitly define postgres as default
    }

    Module dataSourceConfigModule =
        new AbstractModule() {
          @Override
          protected void configure() {
            bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
            bind(String.class)
                .annotatedWith(SecureStoreClassName.class)
                .toProvider(Providers.of(GerritServerConfigModule.getSecureStoreClassName(sitePath)));
            bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(config);
          }
        };

    DataSourceType dst =
        Guice.createInjector(new DataSourceModule(), dataSourceConfigModule)
            .getInstance(Key.get(DataSourceType.class, Names.named(dbType.toLowerCase())));
    return dst;
  }

  /**
   * Lets Guice supply the remote clients and the integration user name; the version is computed
   * once, in the constructor, and then read by get().
   */
  private static class DiscoveryPerformer {
    private final Version version;

    @Inject
    DiscoveryPerformer(
        UserSoap userSoap,
        PrivateApi api,
        ScmSoap scmSoap,
        @TeamForgeIntegrationUser String intUser,
        RestApi restApi) {
      this.version = discoverVersion(userSoap, api, scmSoap, intUser, restApi);
    }

    /**
     * Order matters: a REST version answer wins outright; without one, a SOAP API version must
     * exist or discovery fails, and the feature checks then run from newest to oldest. An absent
     * replication or site-wide answer counts as false, but an absent user-extended answer throws.
     * E.g. no REST answer, SOAP present, both earlier checks false, user check true gives
     * VERSION_70.
     */
    private Version discoverVersion(
        UserSoap userSoap,
        PrivateApi api,
        ScmSoap scmSoap,
        String intUser,
        RestApi restApi) {
      Optional<RestApiVersion> restApiVersion = restApi.getVersionApi().payload();
      if (restApiVersion.isPresent()) {
        Version versionFromRest = getVersionFromRest(restApiVersion.get());
        return versionFromRest;
      } else if (userSoap.getApiVersion().payload().isPresent()) {
        // We got an API version which means we are on 6.2 or higher
        Optional<Boolean> extendedReplicationApi = scmSoap.isReplicationExtendedApiAvailable();
        if (extendedReplicationApi.or(false)) {
          return Version.VERSION_81;
        }
        Optional<Boolean> siteWideExtendedApi = api.isSiteWideExtendedApiAvailable(intUser);
        if (siteWideExtendedApi.or(false)) {
          return Version.VERSION_80;
        } else {
          Optional<Boolean> optional = api.isUserExtendedApiAvailable(intUser);
          if (optional.isPresent()) {
            if (optional.get()) {
              return Version.VERSION_70;
            } else {
              return Version.VERSION_62;
            }
          } else {
            throw new RuntimeException("TF API version can't be determined");
          }
        }
      } else {
        throw new RuntimeException("TF API version call failed");
      }
    }

    /**
     * Any REST version string not starting with "16.7" maps to VERSION_1610, e.g. "16.7.2" gives
     * VERSION_167 and "17.0" gives VERSION_1610.
     */
    private Version getVersionFromRest(RestApiVersion restApiVersion) {
      if (restApiVersion.getVersion().startsWith("16.7")) {
        return Version.VERSION_167;
      }
      return Version.VERSION_1610;
    }
  }
}
