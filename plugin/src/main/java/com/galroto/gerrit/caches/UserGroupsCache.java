/*
 * Registers a Gerrit-visible loading cache named user_groups whose entries are single user group
 * rows keyed by group id. The loader fetches the whole user group list through UserSoap, takes its
 * data rows, and keys each row by getId. The base class handles lookups. The loader also receives
 * a provider of this same named cache and passes it to Loader.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.function.Function;

@Singleton
public class UserGroupsCache extends AbstractListResponseCache<UserGroupSoapRow> {

  private static final String CACHE_NAME = "user_groups";

  /**
   * Key type String, value type Response of one row, loaded by UserGroupSoapListLoader; the
   * anonymous TypeLiteral keeps the generic value type available to Guice.
   */
  static final Module MODULE = GerritVisibleLoadingCacheHelper
      .module(CACHE_NAME,
              String.class,
              new TypeLiteral<Response<UserGroupSoapRow>>() {
              },
              UserGroupSoapListLoader.class
      );

  @Inject
  UserGroupsCache(@Named(CACHE_NAME) LoadingCache<String, Response<UserGroupSoapRow>> cache) {
    super(UserGroupsCache.class, cache);
  }

  private static class UserGroupSoapListLoader extends
      Loader<UserGroupSoapRow, UserGroupSoapList> {

    /**
     * Fetches the full user group list in one call, whatever key is being loaded.
     */
    private static class UserGroupSoapListGetter implements Getter<UserGroupSoapList> {

      private final UserSoap userSoap;

      @Inject
      UserGroupSoapListGetter(UserSoap userSoap) {
        this.userSoap = userSoap;
      }

      @Override
      public Response<UserGroupSoapList> get() {
        return this.userSoap.getUserGroupList();
      }
    }

    @Inject
    UserGroupSoapListLoader(UserGroupSoapListGetter listGetter,
                            @Named(CACHE_NAME) Provider<LoadingCache<String, Response<UserGroupSoapRow>>> cacheProvider) {
      // Loader gets three parts: the list getter, a function pulling the row array from the list,
      // and a function giving each row's cache key.
      super(listGetter,
            new Function<UserGroupSoapList, UserGroupSoapRow[]>() {
              @Override
              public UserGroupSoapRow[] apply(UserGroupSoapList list) {
                return list.getDataRows();
              }
            },
            new Function<UserGroupSoapRow, String>() {
              @Override
              public String apply(UserGroupSoapRow group) {
                return group.getId();
              }
            },
            cacheProvider);
    }
  }

}
