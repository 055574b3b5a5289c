/*
 * Wraps two Gerrit-visible loading caches keyed by TeamForge project id. tf_projects holds the
 * project object fetched by UserSoap.getProjectData. tf_project_access_levels holds the access
 * level, fetched as a number by UserSoap.getProjectAccessLevel and mapped to AccessLevel. The
 * string getters share the private get, which reads the cached project and extracts one field,
 * turning an empty id, an unreadable project or an empty field into absent. invalidate and
 * invalidateAll always clear both caches together.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * TeamForge project data (title, path, parent project) and access level by project id.
 */
@Singleton
public class TeamForgeProjectCache {
  private static final String CACHE_NAME = "tf_projects";
  private static final String ACCESS_LEVEL_CACHE_NAME = "tf_project_access_levels";
  /**
   * TeamForge reports the access level as a number: 0 public, 1 gated, 2 private.
   */
  private static final AccessLevel[] ACCESS_LEVELS =
      {AccessLevel.PUBLIC, AccessLevel.GATED, AccessLevel.PRIVATE};

  static final CacheModule MODULE = new CacheModule() {
    @Override
    protected void configure() {
      install(GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class,
          new TypeLiteral<Response<ProjectSoapDO>>() {}, Loader.class));
      install(GerritVisibleLoadingCacheHelper.module(ACCESS_LEVEL_CACHE_NAME, String.class,
          new TypeLiteral<Response<AccessLevel>>() {}, AccessLevelLoader.class));
    }
  };

  private final LoadingCache<String, Response<ProjectSoapDO>> projects;
  private final LoadingCache<String, Response<AccessLevel>> accessLevels;

  @Inject
  TeamForgeProjectCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<ProjectSoapDO>> projects,
      @Named(ACCESS_LEVEL_CACHE_NAME) LoadingCache<String, Response<AccessLevel>> accessLevels) {
    this.projects = projects;
    this.accessLevels = accessLevels;
  }

  /**
   * Without TeamForge's "projects." prefix ("projects.foo" gives "foo"), the form the plugin takes.
   */
  public Optional<String> getProjectPath(String projectId) {
    // nullToEmpty keeps a null path from throwing; the resulting "" is then reported as absent by
    // get.
    return get(projectId, p -> Strings.nullToEmpty(p.getPath()).replaceFirst("^projects\\.", ""));
  }

  public Optional<String> getParentProjectId(String projectId) {
    return get(projectId, ProjectSoapDO::getParentProjectId);
  }

  public Optional<String> getProjectName(String projectId) {
    return get(projectId, ProjectSoapDO::getTitle);
  }

  public Response<AccessLevel> getAccessLevel(String projectId) {
    // With getUnchecked, an exception thrown by the loader surfaces as an unchecked exception
    // rather than an error response.
    return accessLevels.getUnchecked(projectId);
  }

  public void invalidate(String projectId) {
    projects.invalidate(projectId);
    accessLevels.invalidate(projectId);
  }

  public void invalidateAll() {
    projects.invalidateAll();
    accessLevels.invalidateAll();
  }

  /**
   * Absent when the project cannot be read or the value is empty.
   */
  private Optional<String> get(String projectId, Function<ProjectSoapDO, String> field) {
    // An empty or null id returns absent before the cache is touched, so no TeamForge call is made
    // for it.
    if (Strings.isNullOrEmpty(projectId)) {
      return Optional.absent();
    }
    Optional<ProjectSoapDO> project = projects.getUnchecked(projectId).payload();
    return project.isPresent()
        ? Optional.fromNullable(Strings.emptyToNull(field.apply(project.get())))
        : Optional.<String>absent();
  }

  static class Loader extends CacheLoader<String, Response<ProjectSoapDO>> {
    private final UserSoap userSoap;

    @Inject
    Loader(UserSoap userSoap) {
      this.userSoap = userSoap;
    }

    @Override
    public Response<ProjectSoapDO> load(String projectId) throws Exception {
      return userSoap.getProjectData(projectId);
    }
  }

  static class AccessLevelLoader extends CacheLoader<String, Response<AccessLevel>> {
    private final UserSoap userSoap;

    @Inject
    AccessLevelLoader(UserSoap userSoap) {
      this.userSoap = userSoap;
    }

    @Override
    public Response<AccessLevel> load(String projectId) throws Exception {
      Response<Integer> level = userSoap.getProjectAccessLevel(projectId);
      if (!level.payload().isPresent()) {
        // The numeric response's error is passed on under the AccessLevel type.
        return Response.toErrorResponseOfType(level);
      }
      int value = level.payload().get();
      // A value outside 0..2, such as 3 or -1, gives a successful response with an absent payload
      // rather than an error, so ProjectAccessLevelCache.load keeps its stored level.
      return new Response<>(value >= 0 && value < ACCESS_LEVELS.length
          ? Optional.of(ACCESS_LEVELS[value]) : Optional.<AccessLevel>absent());
    }
  }
}
