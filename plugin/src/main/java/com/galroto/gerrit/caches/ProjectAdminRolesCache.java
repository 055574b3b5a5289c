/*
 * Tracks, for each role id, the set of project ids in which that role counts as a project admin
 * role, kept in a Gerrit-visible loading cache named proj_admins. The loader gives each role an
 * empty set, and append grows it, either for one role or through fill, which scans a project's
 * role rows from RoleRowsCache. Each change or invalidation here is mirrored into
 * AccountGroupToProjectAdminCache, and any removal from proj_admins also clears that cache
 * wholesale through the removal listener. When the named cache was not injected, append and both
 * invalidate methods do nothing.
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
   * Maps a role row to its id; a null row maps to null.
   */
  private static final Function<TeamForgeRoleData, String> ROLE_ROW_TO_ID =
      new Function<TeamForgeRoleData, String>() {
        @Override
        public String apply(TeamForgeRoleData input) {
          return input == null ? null : input.getId();
        }
      };

  static final CacheModule MODULE =
      GerritVisibleLoadingCacheHelper.module(
          CACHE_NAME,
          String.class,
          new TypeLiteral<Set<String>>() {},
          Loader.class,
          RemovalListener.class);
  private final RoleRowsCache roleRowsCache;
  private final IsProjectAdminRole isProjectAdminRole;
  private final AccountGroupToProjectAdminCache uuidsCache;

  /**
   * Set through optional injection, so it stays null when no binding exists; the null checks below
   * rely on that.
   */
  private LoadingCache<String, Set<String>> cache;

  @Inject
  ProjectAdminRolesCache(
      RoleRowsCache roleRowsCache,
      IsProjectAdminRole isProjectAdminRole,
      AccountGroupToProjectAdminCache uuidsCache) {
    this.uuidsCache = uuidsCache;
    this.roleRowsCache = roleRowsCache;
    this.isProjectAdminRole = isProjectAdminRole;
  }

  @Inject(optional = true)
  public void setCache(@Named(CACHE_NAME) LoadingCache<String, Set<String>> cache) {
    this.cache = cache;
  }

  public Collection<String> get(String roleId) {
    Set<String> value = cache.getUnchecked(roleId);
    value = MoreObjects.firstNonNull(value, Collections.<String>emptySet());
    // The loaded sets are synchronized sets, whose iteration must hold the set's own lock, so the
    // copy is taken inside it; callers get an immutable snapshot that later appends do not change.
    synchronized (value) {
      return ImmutableSet.copyOf(value);
    }
  }

  void invalidate(String projectId, String roleId) {
    if (cache == null) return;
    cache.invalidate(roleId);
    uuidsCache.invalidate(projectId, roleId);
  }

  void invalidateAll() {
    if (cache == null) return;
    cache.invalidateAll();
    uuidsCache.invalidateAll();
  }

  /**
   * Only rows that pass IsProjectAdminRole are added; when the role rows response has no payload,
   * nothing changes.
   */
  void fill(String projectId) {
    Response<Iterable<TeamForgeRoleData>> resp = roleRowsCache.get(projectId);
    if (resp.payload().isPresent()) {
      Streams.stream(resp.payload().get())
          .filter(isProjectAdminRole)
          .map(ROLE_ROW_TO_ID)
          .forEach(roleId -> append(roleId, projectId));
    }
  }

  void append(TeamForgeRoleData role, String tfProjectId) {
    append(role.getId(), tfProjectId);
  }

  private void append(String roleId, String tfProjectId) {
    if (cache == null) return;
    // getUnchecked creates an empty set through Loader on first use, and add returns true only
    // when the project id is new, so the derived entry is invalidated only on a real change;
    // appending project p1 to role r1 twice invalidates once.
    if (cache.getUnchecked(roleId).add(tfProjectId)) {
      uuidsCache.invalidate(tfProjectId, roleId);
    }
  }

  /**
   * Each key starts with an empty synchronized set that append fills in place.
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
    RemovalListener(
        @PluginName String pluginName,
        AccountGroupToProjectAdminCache accountGroupToProjectAdminCache) {
      this.pluginName = pluginName;
      this.accountGroupToProjectAdminCache = accountGroupToProjectAdminCache;
    }

    @Override
    public void onRemoval(
        String pluginName, String cacheName, RemovalNotification<String, Set<String>> notification) {
      // The listener sees removals from every cache, so it acts only on this plugin's cache
      // ("proj_admins" under this plugin's name). Any removal, whether invalidation or eviction,
      // drops the whole derived account-group cache.
      if (this.pluginName.equals(pluginName) && CACHE_NAME.equals(cacheName)) {
        accountGroupToProjectAdminCache.invalidateAll();
      }
    }
  }
}
