/*
 * Caches, per key passed to UserSoap.getProjectListForUser, the returned projects that
 * IsProjectManagedByGerrit accepts by project id. The loader maps the SOAP response three ways: an
 * exception becomes an error response of the new type, a missing payload becomes an empty list,
 * otherwise the rows are filtered. get goes through the base class; invalidate and invalidateAll
 * drop one entry or all.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.gerrit.predicates.IsProjectManagedByGerrit;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collections;

@Singleton
public class UserProjectsListCache extends AbstractResponseCache<String, Iterable<ProjectSoapRow>> {

  private static final String CACHE_NAME = "user_projects_list";

  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper
      .module(CACHE_NAME,
              String.class,
              new TypeLiteral<Response<Iterable<ProjectSoapRow>>>() {
              },
              UserProjectsListCacheLoader.class);

  @Inject
  UserProjectsListCache(@Named(CACHE_NAME) LoadingCache<String,
      Response<Iterable<ProjectSoapRow>>> cache) {
    super(UserProjectsListCache.class, cache);
  }

  @Override
  public Response<Iterable<ProjectSoapRow>> get(String key) {
    return super.get(key);
  }

  public void invalidate(String key) {
    cache.invalidate(key);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class UserProjectsListCacheLoader extends CacheLoader<String, Response<Iterable<ProjectSoapRow>>> {

    private final UserSoap userSoap;
    private final Predicate<ProjectSoapRow> isManagedProject;

    @Inject
    UserProjectsListCacheLoader(UserSoap userSoap, final IsProjectManagedByGerrit isManagedProject) {
      this.userSoap = userSoap;
      // Wraps the id-based test as a Guava Predicate so FluentIterable.filter can apply it to
      // whole rows.
      this.isManagedProject = new Predicate<ProjectSoapRow>() {
        @Override
        public boolean apply(ProjectSoapRow input) {
          return isManagedProject.test(input.getId());
        }
      };
    }

    @Override
    public Response<Iterable<ProjectSoapRow>> load(String key) throws Exception {
      Response<ProjectSoapList> projectListResponse = userSoap.getProjectListForUser(key, false, false);
      if (projectListResponse.exception().isPresent()) {
        // The error is returned rather than thrown, so the loading cache stores it like any other
        // value.
        return Response.toErrorResponseOfType(projectListResponse);
      }
      if (!projectListResponse.payload().isPresent()) {
        // An absent payload is cached as an empty list, not as an error.
        return Response.withPayload(Collections.<ProjectSoapRow>emptyList());
      }

      // The rows are copied into a list, but filter is lazy, so isManagedProject runs on each pass
      // over the cached iterable rather than once at load time.
      FluentIterable<ProjectSoapRow> projects = FluentIterable.from(Lists.newArrayList(projectListResponse.payload().get().getDataRows()))
          .filter(isManagedProject);
      return Response.withPayload(projects);
    }
  }
}
