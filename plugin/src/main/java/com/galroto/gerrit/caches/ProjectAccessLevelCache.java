/*
 * Remembers, per TeamForge project id, the last access level read through TeamForgeProjectCache,
 * so a later refresh can compare it with the current one. get returns absent until load has run
 * for that id. The map is concurrent, so loads and gets may come from different threads without
 * locking.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The access level each TeamForge project had when it was last configured, so that a project
 * refresh can tell whether the level changed. load stores the current level; get returns the stored
 * one.
 */
@Singleton
public class ProjectAccessLevelCache {
  private final TeamForgeProjectCache projectCache;
  /**
   * Entries are only ever added or replaced, never removed, so a project keeps its last known
   * level.
   */
  private final Map<String, AccessLevel> levels = new ConcurrentHashMap<>();

  @Inject
  ProjectAccessLevelCache(TeamForgeProjectCache projectCache) {
    this.projectCache = projectCache;
  }

  /**
   * A level that cannot be read leaves the stored one in place.
   */
  public void load(String projectId) {
    Response<AccessLevel> level = projectCache.getAccessLevel(projectId);
    // An out-of-range number from TeamForge also arrives here as an absent payload, so it too
    // keeps the stored value.
    if (level.payload().isPresent()) {
      levels.put(projectId, level.payload().get());
    }
  }

  public Optional<AccessLevel> get(String projectId) {
    return Optional.fromNullable(levels.get(projectId));
  }
}
