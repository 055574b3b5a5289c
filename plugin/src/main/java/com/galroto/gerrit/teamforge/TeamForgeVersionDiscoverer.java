/*
 * Works out which TeamForge release the integration talks to and keeps the answer in
 * SharedTeamForgeStatus, so probing happens only while no version is saved there. When none is
 * saved, get() builds a standalone Guice injector from Gerrit's schema, database, notes-migration
 * and repository modules, the injected configuration module and RemoteModule. It then asks that
 * injector for a DiscoveryPerformer, whose constructor runs the probes. getTypeFromConfiguration
 * builds a second, smaller injector only to resolve the DataSourceType for the configured
 * database. get() is synchronized, so two callers never build injectors and probe at the same
 * time.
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

@Singleton
public class TeamForgeVersionDiscoverer {
    /**
     * Each constant carries a numeric code that grows with the release (62, 70, 80, 81, 167,
     * 1610), so callers can compare codes numerically; TeamSoap's ensurer, for example, treats any
     * code below 80 as lacking the team service.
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

    /**
     * Message thrown by discoverVersion when the SOAP user-extended check gives no answer after
     * the REST and newer SOAP checks found nothing.
     */
    public static final String TF_API_VERSION_CANT_BE_DETERMINED = "TF API version can't be determined";
    /**
     * Message thrown by discoverVersion when the REST probe gives no version and the SOAP
     * getApiVersion call also returns no payload.
     */
    public static final String TF_API_VERSION_CALL_FAILED = "TF API version call failed";
    private final Config config;
    private final Path sitePath;
    private final SecureStore secureStore;
    private final ConfigurationModule configModule;
    private final Provider<PersonIdent> serverIdent;
    private final SharedTeamForgeStatus sharedStatus;

    @Inject
    TeamForgeVersionDiscoverer(SecureStore secureStore,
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
     * Returns the saved version when there is one; otherwise builds the injector, lets
     * DiscoveryPerformer probe, saves the result and returns it. A failed probe comes out of
     * getInstance as a Guice ProvisionException and nothing is saved, so the next call probes
     * again.
     */
    public synchronized Version get() {
        Optional<Version> savedVersion = sharedStatus.getVersion();
        if (savedVersion.isPresent()) {
            return savedVersion.get();
        }
        LinkedList<Module> modules = new LinkedList<>();
        final Module additionalConfigurationModule = new AbstractModule() {
            @Override
            protected void configure() {
                install(new SchemaModule());
                install(new DatabaseModule());
                install(new ConfigNotesMigration.Module());
                install(new LocalDiskRepositoryManager.Module());
                bind(GitReferenceUpdated.class).toProvider(Providers.of(null));
                bind(MetricMaker.class).to(DisabledMetricMaker.class);

                // createInjector starts from nothing, so the site path, server config and secure
                // store this object received are bound again here for the installed modules to
                // use.
                bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
                bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(config);

                bind(SecureStore.class).toInstance(secureStore);
                // The ReviewDb DataSource is a singleton only within this injector and is built by
                // DataSourceProvider in multi-user context.
                bind(DataSourceProvider.Context.class).toInstance(DataSourceProvider.Context.MULTI_USER);
                bind(Key.get(DataSource.class, Names.named("ReviewDb")))
                        .toProvider(DataSourceProvider.class).in(Scopes.SINGLETON);
                // With no server identity available, anything in this injector that asks for
                // SharedTeamForgeStatus gets the NoOp variant; otherwise this module adds no
                // binding for it.
                if (TeamForgeVersionDiscoverer.this.serverIdent.get() == null) {
                    bind(SharedTeamForgeStatus.class).to(SharedTeamForgeStatus.NoOp.class);
                }
                // Declares a cache DynamicMap and a GitReferenceUpdatedListener DynamicSet on this
                // binder, so classes from the installed modules that inject these extension points
                // can be created.
                DynamicMap.mapOf(
                        binder(),
                        new TypeLiteral<Cache<?, ?>>() {
                        });
                DynamicSet.setOf(binder(), GitReferenceUpdatedListener.class);

                // Runs while the module is configured, so the extra data-source injector is built
                // each time get() assembles this module.
                bind(DataSourceType.class).toInstance(getTypeFromConfiguration());
            }
        };
        modules.add(additionalConfigurationModule);
        modules.add(configModule);
        modules.add(new RemoteModule());
        Injector configurator = Guice.createInjector(modules);
        DiscoveryPerformer performed = configurator.getInstance(DiscoveryPerformer.class);
        // Saving here is what lets later get() calls return at once without probing.
        sharedStatus.setVersion(performed.version);
        return performed.version;
    }

    /**
     * Maps the database.type entry of the server config to the DataSourceType that
     * DataSourceModule binds under that lower-cased name, and treats an empty or missing value as
     * postgresql. For example, type = H2 looks up the key named h2, and a name with no binding
     * makes getInstance throw.
     */
    private DataSourceType getTypeFromConfiguration() {
        String dbType = config.getString("database", null, "type");
        if (Strings.isNullOrEmpty(dbType)) {
            dbType = "postgresql";
        }
        Module dataSourceConfigModule = new AbstractModule() {
            @Override
            protected void configure() {
                bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
                bind(String.class).annotatedWith(SecureStoreClassName.class)
                        .toProvider(Providers.of(GerritServerConfigModule.getSecureStoreClassName(sitePath)));
                bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(config);
            }
        };
        Injector injector = Guice.createInjector(new DataSourceModule(), dataSourceConfigModule);
        DataSourceType dst = injector.getInstance(Key.get(DataSourceType.class, Names.named(dbType.toLowerCase())));
        return dst;
    }

    /**
     * Determines the TeamForge version by probing the REST API first and the SOAP APIs after that.
     */
    private static class DiscoveryPerformer {
        /**
         * Set in the constructor, which runs the whole probe sequence, so creating this object
         * performs remote calls.
         */
        private final Version version;

        @Inject
        DiscoveryPerformer(UserSoap userSoap,
                PrivateApi api,
                ScmSoap scmSoap,
                @TeamForgeIntegrationUser String intUser,
                RestApi restApi) {
            this.version = discoverVersion(userSoap, api, scmSoap, intUser, restApi);
        }

        /**
         * Checks the newest interfaces first and returns at the first match. A REST version
         * decides alone; otherwise SOAP getApiVersion must answer. After that,
         * replication-extended SCM gives 81, site-wide extended gives 80, and the user-extended
         * check gives 70 when true or 62 when false. In the 81 and 80 checks a missing answer
         * counts as false, but a missing answer in the last check throws.
         */
        private Version discoverVersion(UserSoap userSoap, PrivateApi api, ScmSoap scmSoap, String intUser, RestApi restApi) {

            Optional<RestApiVersion> restApiVersion = restApi.getVersionApi().payload();
            if(restApiVersion.isPresent()) {
                return getVersionFromRest(restApiVersion.get());
            }


            if (!userSoap.getApiVersion().payload().isPresent()) {
                throw new RuntimeException(TF_API_VERSION_CALL_FAILED);
            }

            Optional<Boolean> extendedReplicationApi = scmSoap.isReplicationExtendedApiAvailable();
            if (extendedReplicationApi.or(false)) {
                return Version.VERSION_81;
            }

            Optional<Boolean> siteWideExtendedApi = api.isSiteWideExtendedApiAvailable(intUser);
            if (siteWideExtendedApi.or(false)) {
                return Version.VERSION_80;
            }

            Optional<Boolean> optional = api.isUserExtendedApiAvailable(intUser);
            if (optional.isPresent()) {
                if (optional.get()) {
                    return Version.VERSION_70;
                }
            } else {
                throw new RuntimeException(TF_API_VERSION_CANT_BE_DETERMINED);
            }
            return Version.VERSION_62;
        }

        /**
         * Any version string starting with 16.7, such as 16.7.1, gives VERSION_167; every other
         * REST version, for example 16.10 or 17.0, falls through to VERSION_1610.
         */
        private Version getVersionFromRest(RestApiVersion restApiVersion) {
            if(restApiVersion.getVersion().startsWith("16.7")) {
                return Version.VERSION_167;
            }
            return Version.VERSION_1610;
        }
    }
}
