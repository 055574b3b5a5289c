/*
 * Keeps, for each role id, the set of project ids in which that role counts as a project admin
 * role, held in a Gerrit-visible loading cache named proj_admins. fill pulls a project's role rows
 * from RoleRowsCache, keeps the rows that IsProjectAdminRole accepts and adds the project id to
 * each of those roles' sets, while get returns a copy of one role's set. Changes made by append,
 * invalidate and invalidateAll also invalidate matching entries of
 * AccountGroupToProjectAdminCache. The cache arrives through optional setter injection, and the
 * mutating methods do nothing while it is unset.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.predicates.IsProjectAdminRole;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.cache.CacheRemovalListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

@Singleton
public class ProjectAdminRolesCache {
  private static final String CACHE_NAME = "proj_admins";
  /**
   * Turns a role row into its id, passing a null row through as null; fill uses it to pick out the
   * role ids it appends.
   */
  private static final Function<TeamForgeRoleData, String> ROLE_ROW_TO_ID =
      new Function<TeamForgeRoleData, String>() {
        @Override
        public String apply(TeamForgeRoleData input) {
          if (input == null) {
            return null;
          }

          return input.getId();
        }
      };

  /**
   * Registers proj_admins with String keys and Set<String> values, so that Loader creates each
   * missing set and RemovalListener is notified when entries are removed.
   */
  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper.module(CACHE_NAME, String.class, new TypeLiteral<Set<String>>() {}, Loader.class,
          RemovalListener.class);

  private final RoleRowsCache roleRowsCache;
  private final IsProjectAdminRole isProjectAdminRole;
  /**
   * This is the dependent cache that append, invalidate and invalidateAll keep in step with this
   * one.
   */
  private final AccountGroupToProjectAdminCache uuidsCache;

  private LoadingCache<String, Set<String>> cache;

  @Inject
  ProjectAdminRolesCache(RoleRowsCache roleRowsCache, IsProjectAdminRole isProjectAdminRole,
      AccountGroupToProjectAdminCache uuidsCache) {
    this.uuidsCache = uuidsCache;
    this.roleRowsCache = roleRowsCache;
    this.isProjectAdminRole = isProjectAdminRole;
  }

  /**
   * With optional injection the field stays null when no cache with this name is bound.
   */
  @Inject(optional = true)
  public void setCache(@Named(CACHE_NAME) LoadingCache<String, Set<String>> cache) {
    this.cache = cache;
  }

  public Collection<String> get(String roleId) {
    // getUnchecked runs Loader on a miss, so an unknown role id stores and returns a fresh empty
    // set rather than null.
    Iterable<String> value = MoreObjects.firstNonNull(cache.getUnchecked(roleId),
        Collections.<String>emptySet());
    // The stored set is a synchronizedSet, and copyOf iterates it. Holding its monitor during the
    // copy keeps a concurrent append from changing the set in the middle of that iteration.
    synchronized (value) {
      return ImmutableSet.copyOf(value);
    }
  }

  void invalidate(String projectId, String roleId) {
    if (cache == null) {
      return;
    }

    // The role's cached set is dropped first, and then the group mapping for this exact project
    // and role pair.
    cache.invalidate(roleId);
    uuidsCache.invalidate(projectId, roleId);
  }

  void invalidateAll() {
    if (cache == null) {
      return;
    }

    cache.invalidateAll();
    uuidsCache.invalidateAll();
  }

  void fill(String projectId) {

    // When the response has no payload, nothing is appended and existing sets stay as they are.
    Response<Iterable<TeamForgeRoleData>> resp = roleRowsCache.get(projectId);

    if (resp.payload().isPresent()) {
      Streams.stream(resp.payload().get())
          .filter(isProjectAdminRole)
          .map(ROLE_ROW_TO_ID)
          .forEach(roleId -> append(roleId, projectId));
    }
  }

  /**
   * This overload accepts a full role row and only uses its id.
   */
  void append(TeamForgeRoleData role, String tfProjectId) {

    append(role.getId(), tfProjectId);
  }

  private void append(String roleId, String tfProjectId) {
    if (cache != null) {
      // add returns true only for a project id that is new to the set. So calling fill("p1") a
      // second time leaves the dependent cache untouched for roles that already list p1.
      if (cache.getUnchecked(roleId).add(tfProjectId)) {
        uuidsCache.invalidate(tfProjectId, roleId);
      }
    }
  }

  /**
   * Each role gets its own synchronized, mutable set, which append then changes in place inside
   * the cache.
   */
  static class Loader extends CacheLoader<String, Set<String>> {
    @Override
    public Set<String> load(String key) throws Exception {
      return Collections.synchronizedSet(Sets.<String>newHashSet());
    }
  }

  static class RemovalListener implements CacheRemovalListener<String, Set<String>> {
    private final String pluginName;
    private final AccountGroupToProjectAdminCache accountGroupToProjectAdminCache;

    @Inject
    RemovalListener(@PluginName String pluginName, AccountGroupToProjectAdminCache
        accountGroupToProjectAdminCache) {
      this.pluginName = pluginName;
      this.accountGroupToProjectAdminCache = accountGroupToProjectAdminCache;
    }

    @Override
    public void onRemoval(String pluginName, String cacheName,
        RemovalNotification<String, Set<String>> notification) {
      // The callback receives plugin and cache names, so it acts only on removals from this
      // plugin's proj_admins. On such a removal it clears the whole group cache, whichever role
      // was removed.
      if (this.pluginName.equals(pluginName) && CACHE_NAME.equals(cacheName)) {
        accountGroupToProjectAdminCache.invalidateAll();
      }
    }
  }
}
