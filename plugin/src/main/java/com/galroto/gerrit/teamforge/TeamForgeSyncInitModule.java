/*
 * Builds a Guice module for the TeamForge plugin's init step. Constructing it prompts the operator
 * in the "teamforge" section for the base URL, SOAP URL, username and password, and the @Provides
 * methods then hand those answers out. An InitDescriptor injected from the surrounding init
 * injector carries the site path, server config, console, section factory, secure store and LFS
 * config, so the new injector binds those same instances. Client stubs are built from the base
 * URL, while ScmListenerApi gets the SOAP URL. Runtime-only parts such as status sharing, metrics
 * and the server identity are bound to no-op, disabled or null providers.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ParallelRemoteCallLimit;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeIntegrationPassword;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.annotations.TeamForgeSharedSecret;
import com.galroto.gerrit.annotations.TeamForgeSoap;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.lfs.LfsConfigBackupProvider;
import com.galroto.gerrit.lfs.LfsProjectsConfigOnInit;
import com.galroto.gerrit.providers.ExternalSystemIdProvider;
import com.galroto.gerrit.providers.PropertiesProvider;
import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.gerrit.metrics.DisabledMetricMaker;
import com.google.gerrit.metrics.MetricMaker;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.util.Providers;

import java.nio.file.Path;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Builds a standalone injector for init from values prompted in the "teamforge" section and from
 * init-time objects.
 */
class TeamForgeSyncInitModule extends AbstractModule {

  /**
   * Absolute path that getRuntimeProperties passes to PropertiesProvider; it does not depend on
   * the site path.
   */
  private static final String CTF_RUNTIME_OPTIONS =
      "/opt/galroto/teamforge/runtime/conf/runtime-options.conf";
  /**
   * Kept so configure() and the providers can bind the init injector's own objects rather than new
   * ones.
   */
  private final InitDescriptor descriptor;
  private final String teamForgeUrl;
  private final String teamForgeSoap;
  private final String teamForgeIntegrationUser;
  private final String teamForgeIntegrationPass;

  /**
   * The console prompts run here, when the module is built, not when the injector is created, so
   * the answers exist before any provider asks for them.
   */
  @Inject TeamForgeSyncInitModule(InitDescriptor descriptor) {
    super();
    this.descriptor = descriptor;
    // A null subsection means the keys are read and written directly under [teamforge].
    Section teamForgeSection = descriptor.sectionFactory.get("teamforge", null);
    teamForgeUrl = teamForgeSection.string("TeamForge base URL", "url", "http://localhost");
    // The base URL is read first because it is the default for the SOAP URL.
    teamForgeSoap = teamForgeSection.string("TeamForge SOAP URL", "soap", teamForgeUrl);
    // No default is passed, so nothing is pre-filled for the username.
    teamForgeIntegrationUser = teamForgeSection.string("TeamForge username", "username", null);
    // The password prompt is tied to the "username" key of the same section.
    teamForgeIntegrationPass = teamForgeSection.password("username", "password");
  }

  @Override protected void configure() {
    // Binding the descriptor's instance means anything written through this injector's SecureStore
    // goes to the same object that init uses.
    bind(SecureStore.class).toInstance(descriptor.storeStore);
    bind(Path.class).annotatedWith(SitePath.class).toInstance(
        descriptor.sitePath);
    bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(
        descriptor.config);
    // Bound to a no-op during init.
    bind(SharedTeamForgeStatus.class).to(SharedTeamForgeStatus.NoOp.class);
    // Anything injecting @GerritPersonIdent receives null during init.
    bind(PersonIdent.class).annotatedWith(GerritPersonIdent.class)
        .toProvider(Providers.<PersonIdent> of(null));
    // Guice generates the LfsConfigBackupProvider.Factory implementation, so no hand-written
    // factory class is needed.
    install(new FactoryModuleBuilder()
        .build(LfsConfigBackupProvider.Factory.class));
    // Metrics are disabled during init, so TeamForgeSoapApiMetrics records nothing here.
    bind(MetricMaker.class).to(DisabledMetricMaker.class);
  }

  @Provides @Singleton @TeamForgeUrl String getTeamForgeUrl() {
    return teamForgeUrl;
  }

  @Provides @Singleton @TeamForgeSoap String getTeamForgeSoap() {
    return teamForgeSoap;
  }

  @Provides @Singleton @TeamForgeIntegrationUser String getTeamForgeUser() {
    return teamForgeIntegrationUser;
  }

  @Provides @Singleton @TeamForgeIntegrationPassword String getTeamForgePass() {
    return teamForgeIntegrationPass;
  }

  @Provides @Singleton IGalroToSoap getGalroToSoap() {
    // The SOAP stubs are built from the base URL, not from the separately prompted SOAP URL.
    String url = Constants.Config.getSoapUrl(teamForgeUrl);
    return (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, url);
  }

  /**
   * Like getGalroToSoap, this derives its endpoint from the base URL through Constants.Config.
   */
  @Provides @Singleton ISimpleFileStorageAppSoap getSimpleFileStorageAppSoap() {
    String url = Constants.Config.getSimpleFileStorageUrl(teamForgeUrl);
    return (ISimpleFileStorageAppSoap) ClientSoapStubFactory.getSoapStub(ISimpleFileStorageAppSoap.class,
        url);
  }

  /**
   * Because these stubs are singletons, a URL change needs a new module and injector to take
   * effect.
   */
  @Provides @Singleton IScmAppSoap getScmAppSoap() {
    String url = Constants.Config.getScmUrl(teamForgeUrl);
    return (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class, url);
  }

  @Provides @Singleton @ParallelRemoteCallLimit
  int getParallerlRemoteCallLimit() {
    // Init makes at most one remote call at a time.
    return 1;
  }

  @Provides @Singleton @MaximumRemoteCallRetry
  int getMaximumRetmoteCallRetry() {
    return 3;
  }

  /**
   * Unlike the other credentials, this secret is not prompted for; it is read from secure.config
   * under teamforge.scmSharedSecret at first use.
   */
  @Provides @Singleton @TeamForgeSharedSecret
  String getTeamForgeSharedSecret() {
    return descriptor.storeStore.get("teamforge", null, "scmSharedSecret");
  }

  @Provides @Singleton @TeamForgeExternalSystemId
  String getTeamForgeExternalSystemId(ExternalSystemIdProvider provider) {
    return provider.get();
  }

  @Provides @Singleton ScmListenerApi getScmListener(
      @TeamForgeSoap String teamForgeUrl,
      @TeamForgeSharedSecret String scmSharedSecret,
      @TeamForgeExternalSystemId String externalSystemId) throws Exception {
    return new ScmListenerApi(teamForgeUrl, scmSharedSecret, externalSystemId);
  }

  /**
   * Returning init's console lets classes run by this injector prompt and print through the same
   * UI as the rest of init.
   */
  @Provides @Singleton ConsoleUI getUi() {
    return descriptor.ui;
  }

  /**
   * The same factory used in the constructor, so later prompts write into the same configuration.
   */
  @Provides @Singleton Section.Factory getSectionFactory() {
    return descriptor.sectionFactory;
  }

  @Provides @Singleton PropertiesProvider getRuntimeProperties() {
    return new PropertiesProvider(CTF_RUNTIME_OPTIONS);
  }

  @Provides @Singleton @ReconnectInterval long getReconnectInterval() {
    return -1;
  }

  /**
   * The LFS project config object from init is shared as-is rather than rebuilt.
   */
  @Provides @Singleton LfsProjectsConfigOnInit getLfsConfig() {
    return descriptor.lfsConfig;
  }

  /**
   * Captures objects from the surrounding init injector so the new injector can bind the same
   * instances.
   */
  private static class InitDescriptor {

    public final Path sitePath;
    public final Config config;
    public final ConsoleUI ui;
    public final Section.Factory sectionFactory;
    public final SecureStore storeStore;
    public final LfsProjectsConfigOnInit lfsConfig;

    /**
     * The SecureStore argument is named storeProvider but is stored as the store instance itself
     * in storeStore.
     */
    @Inject InitDescriptor(ConsoleUI ui, SecureStore storeProvider,
        Section.Factory sectionFactory, LfsProjectsConfigOnInit lfsConfig,
        @SitePath Path sitePath, @GerritServerConfig Config config) {
      super();
      this.sectionFactory = sectionFactory;
      this.storeStore = storeProvider;
      this.lfsConfig = lfsConfig;
      this.sitePath = sitePath;
      this.config = config;
      this.ui = ui;
    }

  }
  
}
