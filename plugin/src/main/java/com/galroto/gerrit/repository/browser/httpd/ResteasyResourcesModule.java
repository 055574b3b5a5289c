/*
 * Guice module that RESTEasy is bootstrapped with. It binds the five REST resources, the exception
 * mappers, and the authentication and authorization filters, and it provides two integer defaults
 * read from Gerrit's server config. The anonymous and OAuth filters are built here as fixed
 * instances that share the injected UserPrincipalProvider. The OAuth filter is also given a
 * SignedJwtAccessTokenDelegate created from the injected URL.
 */
package com.galroto.gerrit.repository.browser.httpd;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.oauth2.SignedJwtAccessTokenDelegate;
import com.galroto.gerrit.repository.browser.annotations.DefaultCommitListLimit;
import com.galroto.gerrit.repository.browser.annotations.DefaultDiffContextLines;
import com.galroto.gerrit.repository.browser.auth.UserPrincipalProvider;
import com.galroto.gerrit.repository.browser.errorhandling.AppExceptionMapper;
import com.galroto.gerrit.repository.browser.errorhandling.GenericExceptionMapper;
import com.galroto.gerrit.repository.browser.filter.GerritAuthorizationFilter;
import com.galroto.gerrit.repository.browser.rest.ChangeResource;
import com.galroto.gerrit.repository.browser.rest.ProjectResource;
import com.galroto.gerrit.repository.browser.rest.QualityGateResource;
import com.galroto.gerrit.repository.browser.rest.RepositoryResource;
import com.galroto.gerrit.repository.browser.rest.VersionResource;
import com.galroto.rest.ReaderExceptionMapper;
import com.galroto.rest.RestExceptionMapper;
import com.galroto.rest.auth.AnonymousAuthenticationFilter;
import com.galroto.rest.auth.OAuthAuthenticationFilter;
import com.galroto.rest.auth.OAuthUnauthorizedExceptionMapper;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.Config;

@Singleton
class ResteasyResourcesModule extends AbstractModule {

  /**
   * These are keys in the repository-browser section of the server config; COMMIT_LIST_LIMIT and
   * DIFF_CONTEXT_LINES are the values used when a key is absent.
   */
  public static final String DEFAULT_COMMIT_LIST_LIMIT = "defaultCommitListLimit";
  public static final String DEFAULT_DIFF_CONTEXT_LINES = "defaultDiffContextLines";
  public static final int COMMIT_LIST_LIMIT = 50;
  public static final int DIFF_CONTEXT_LINES = 3;

  private static final String GERRIT_SERVICE_SCOPE = "urn:ctf:services:gerrit";

  private final UserPrincipalProvider principalProvider;
  private final String tfUrl;

  @Inject
  ResteasyResourcesModule(
      UserPrincipalProvider principalProvider,
      @TeamForgeUrl String tfUrl) {

    this.principalProvider = principalProvider;
    this.tfUrl = tfUrl;
  }

  @Override
  protected void configure() {
    bind(RepositoryResource.class);
    bind(ChangeResource.class);
    bind(VersionResource.class);
    bind(QualityGateResource.class);
    bind(ProjectResource.class);

    bind(AppExceptionMapper.class);
    bind(GenericExceptionMapper.class);
    // Instances bound with toInstance are not created by Guice, so their constructor arguments are
    // fixed when configure runs; principalProvider and tfUrl must therefore already be set on this
    // module by then.
    bind(OAuthUnauthorizedExceptionMapper.class).toInstance(
        new OAuthUnauthorizedExceptionMapper(GERRIT_SERVICE_SCOPE));
    bind(RestExceptionMapper.class);
    bind(ReaderExceptionMapper.class);
    bind(AnonymousAuthenticationFilter.class).toInstance(
        new AnonymousAuthenticationFilter(principalProvider));

    OAuthAuthenticationFilter oAuthFilter = new OAuthAuthenticationFilter(
        principalProvider, new SignedJwtAccessTokenDelegate(tfUrl));
    bind(OAuthAuthenticationFilter.class).toInstance(oAuthFilter);

    // This filter is bound by class, so Guice builds it and injects its dependencies.
    bind(GerritAuthorizationFilter.class);
  }

  /**
   * Example: repository-browser.defaultCommitListLimit = 100 yields 100, and an unset key yields
   * 50. With singleton scope the value is read once per injector, so later config changes are not
   * seen. A non-numeric value makes JGit's getInt throw.
   */
  @Provides
  @Singleton
  @DefaultCommitListLimit
  Integer getDefaultCommitListLimit(@GerritServerConfig Config config) {
    return config.getInt("repository-browser", null,
        DEFAULT_COMMIT_LIST_LIMIT, COMMIT_LIST_LIMIT);
  }

  @Provides
  @Singleton
  @DefaultDiffContextLines
  Integer getDefaultDiffContextLines(@GerritServerConfig Config config) {
    // An unset key yields 3 lines of diff context, and the value is likewise read once per
    // injector.
    return config.getInt("repository-browser", null, DEFAULT_DIFF_CONTEXT_LINES,
        DIFF_CONTEXT_LINES);
  }

}
