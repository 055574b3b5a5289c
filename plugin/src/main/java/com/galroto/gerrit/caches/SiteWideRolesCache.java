/*
 * Holds the site-wide roles in the Gerrit-visible cache site_wide_roles, keyed by role id, with
 * each entry a Response for one role row. Loading is done by the generic Loader base, set up here
 * with a getter that fetches the whole site-wide role list over RBAC SOAP, a function that takes
 * the rows out of that list, and a function that gives each row's id.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.function.Function;

@Singleton
public class SiteWideRolesCache extends AbstractListResponseCache<RoleSoapRow> {
  private static final String CACHE_NAME = "site_wide_roles";

  static final Module MODULE =
      GerritVisibleLoadingCacheHelper.module(
          CACHE_NAME,
          String.class,
          new TypeLiteral<Response<RoleSoapRow>>() {},
          RoleSoapListLoader.class);

  @Inject
  SiteWideRolesCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<RoleSoapRow>> cache) {
    super(SiteWideRolesCache.class, cache);
  }

  private static class RoleSoapListLoader extends Loader<RoleSoapRow, RoleSoapList> {

    private static class RoleSoapListGetter implements Getter<RoleSoapList> {
      private final RbacSoap rbac;

      @Inject
      RoleSoapListGetter(RbacSoap rbac) {
        this.rbac = rbac;
      }

      @Override
      public Response<RoleSoapList> get() {
        // Each call fetches the full site-wide list; nothing is filtered here.
        return rbac.getSiteWideRoleList();
      }
    }

    @Inject
    RoleSoapListLoader(
        RoleSoapListGetter listGetter,
        @Named(CACHE_NAME) Provider<LoadingCache<String, Response<RoleSoapRow>>> cacheProvider) {
      super(
          listGetter,
          new Function<RoleSoapList, RoleSoapRow[]>() {
            @Override
            public RoleSoapRow[] apply(RoleSoapList list) {
              return list.getDataRows();
            }
          },
          new Function<RoleSoapRow, String>() {
            @Override
            public String apply(RoleSoapRow role) {
              return role.getId();
            }
          },
          cacheProvider);
    }
  }
}
