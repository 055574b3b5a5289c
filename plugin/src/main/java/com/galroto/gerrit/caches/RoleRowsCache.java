/*
 * Builds, per project id, the list of the project's roles with their full data, cached under
 * role_rows. On a miss the Loader fetches the role list from TeamForge. It then looks up each
 * role's data through RoleDataCache, which is cached itself, and wraps it in ProjectRoleData,
 * which exposes RoleSoapDO through the TeamForgeRoleData interface. Invalidating this cache leaves
 * RoleDataCache untouched, so changed role data also needs RoleDataCache.invalidateAll.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the roles of a TeamForge project by project id. The role list gives ids only, so each
 * role's data (creating project, role type) is read through RoleDataCache.
 */
@Singleton
public class RoleRowsCache extends AbstractResponseCache<String, Iterable<TeamForgeRoleData>> {
  private static final String CACHE_NAME = "role_rows";
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(CACHE_NAME,
      String.class, new TypeLiteral<Response<Iterable<TeamForgeRoleData>>>() {}, Loader.class);

  @Inject
  RoleRowsCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<Iterable<TeamForgeRoleData>>> cache) {
    super(RoleRowsCache.class, cache);
  }

  public void invalidate(String projectId) {
    cache.invalidate(projectId);
  }

  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class Loader extends CacheLoader<String, Response<Iterable<TeamForgeRoleData>>> {
    private final RbacSoap rbac;
    private final RoleDataCache roleDataCache;

    @Inject
    Loader(RbacSoap rbac, RoleDataCache roleDataCache) {
      this.rbac = rbac;
      this.roleDataCache = roleDataCache;
    }

    /**
     * One failed role data lookup fails the whole list, so no role is silently dropped.
     */
    @Override
    public Response<Iterable<TeamForgeRoleData>> load(String projectId) throws Exception {
      Response<RoleSoapList> roleList = rbac.getRoleList(projectId);
      if (!roleList.payload().isPresent()) {
        // The list's error is returned under the role-data type, and no role data is looked up.
        return Response.toErrorResponseOfType(roleList);
      }
      List<TeamForgeRoleData> roles = new ArrayList<>();
      RoleSoapRow[] rows = roleList.payload().get().getDataRows();
      // A null row array is treated as a project without roles, giving an empty, successful list.
      for (RoleSoapRow row : rows == null ? new RoleSoapRow[0] : rows) {
        // Role data comes from RoleDataCache, so a role met again in another project's list is not
        // fetched from TeamForge a second time while it stays cached.
        Response<RoleSoapDO> roleData = roleDataCache.get(row.getId());
        if (!roleData.payload().isPresent()) {
          return Response.toErrorResponseOfType(roleData);
        }
        // The result keeps the row order of TeamForge's list.
        roles.add(new ProjectRoleData(roleData.payload().get()));
      }
      // The type witness widens the List to the Iterable the cache stores.
      return Response.<Iterable<TeamForgeRoleData>>withPayload(roles);
    }
  }

  /**
   * A thin view over a RoleSoapDO that reads each field from the wrapped object on every call.
   */
  static class ProjectRoleData implements TeamForgeRoleData {
    private final RoleSoapDO role;

    ProjectRoleData(RoleSoapDO role) {
      this.role = role;
    }

    @Override
    public String getId() {
      return role.getId();
    }

    @Override
    public String getTitle() {
      return role.getTitle();
    }

    @Override
    public String getCreatedInProjectId() {
      return role.getProjectId();
    }

    @Override
    public String getRoleType() {
      return role.getRoleType();
    }
  }
}
