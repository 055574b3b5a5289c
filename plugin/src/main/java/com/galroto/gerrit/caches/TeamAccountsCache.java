/*
 * Caches a set of accounts per key in the Gerrit-visible cache team_accounts, loading each miss
 * from TeamAccountsProvider and storing its Response unchanged, absent and failed results
 * included. Callers drop one key or the whole cache with invalidate and invalidateAll, so the next
 * get loads again.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.providers.TeamAccountsProvider;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Set;

@Singleton
public class TeamAccountsCache extends AbstractResponseCache<String, Set<Account>> {

  private static final String CACHE_NAME = "team_accounts";

  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper.module(
          CACHE_NAME,
          String.class,
          new TypeLiteral<Response<Set<Account>>>() {},
          TeamAccountsCacheLoader.class);

  @Override
  public Response<Set<Account>> get(String key) {
    // Delegates unchanged to the base class.
    return super.get(key);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  public void invalidate(String key) {
    cache.invalidate(key);
  }

  @Inject
  TeamAccountsCache(@Named(CACHE_NAME) LoadingCache<String, Response<Set<Account>>> cache) {
    super(TeamAccountsCache.class, cache);
  }

  static class TeamAccountsCacheLoader extends CacheLoader<String, Response<Set<Account>>> {
    private final TeamAccountsProvider accountsProvider;

    @Inject
    TeamAccountsCacheLoader(TeamAccountsProvider accountsProvider) {
      this.accountsProvider = accountsProvider;
    }

    @Override
    public Response<Set<Account>> load(String key) throws Exception {
      return accountsProvider.get(key);
    }
  }
}
