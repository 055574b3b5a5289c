/*
 * Resolves a username to the Gerrit group UUIDs that stand for its TeamForge user groups and
 * roles. get first calls the inherited inactive-user check, then gathers groups through UserSoap
 * and roles through PrivateApi, and returns both together. If either lookup yields no payload, the
 * whole result is absent. Group ids also pass through userGroupMappingCache, which can add further
 * mapped UUIDs.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.caches.UserGroupMappingCacheProvider;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge62UserGroupsRolesProvider extends AbstractTeamForgeUserGroupsRolesProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TeamForge62UserGroupsRolesProvider.class);

    private final UserSoap soap;
    private final PrivateApi privateApi;
    private final UserGroupMappingCacheProvider userGroupMappingCache;

    @Inject
    TeamForge62UserGroupsRolesProvider(UserSoap soap,
                                                PrivateApi privateApi,
                                                UserGroupMappingCacheProvider userGroupMappingCache,
                                                UserDataCache userDataCache) {
        super(userDataCache);
        this.soap = soap;
        this.privateApi = privateApi;
        this.userGroupMappingCache = userGroupMappingCache;
    }

    @Override
    public Optional<Iterable<AccountGroup.UUID>> get(String username) {
        // Runs before any remote lookup, so the inherited check acts first on an inactive user.
        throwExceptionWhenUserIsInactive(username);
        Optional<Iterable<AccountGroup.UUID>> groupIds =
            getUserGroups(username);
        if (!groupIds.isPresent()) {
            return Optional.absent();
        }
        Optional<Iterable<AccountGroup.UUID>> userRoles =
            getUserRoles(username);
        // Roles are fetched only after groups succeed, so a failed group lookup never reaches
        // PrivateApi.
        if (!userRoles.isPresent()) {
            return Optional.absent();
        }
        // Iterables.concat gives a view over both collections, with groups first, without copying
        // them.
        Iterable<AccountGroup.UUID> groupsAndRoles =
            Iterables.concat(groupIds.get(), userRoles.get());
        return Optional.of(groupsAndRoles);
    }

    private Optional<Iterable<AccountGroup.UUID>> getUserGroups(String username) {
        Response<UserGroupSoapList> soapResp = soap.getUserGroupListForUser(username);
        // An exception alone does not matter here; only a missing payload stops the lookup.
        if (!soapResp.payload().isPresent()) {
            LOG.info("Cannot get user groups for user: {}", username);
            return Optional.absent();
        }
        Set<AccountGroup.UUID> userGroups = new HashSet<>();
        // Each TeamForge group contributes its mapped UUIDs plus its own UUID, and the set removes
        // repeats across groups. Example: groups G1 and G2 both mapped to M give {M, uuid(G1),
        // uuid(G2)}.
        for (UserGroupSoapRow userGroup : soapResp.payload().get().getDataRows()) {
            userGroups.addAll(userGroupMappingCache.get(userGroup.getId()));
            userGroups.add(AccountGroupUtil.newUUID(userGroup));
        }
        return Optional.of(userGroups);
    }

    private Optional<Iterable<AccountGroup.UUID>> getUserRoles(String username) {
        Response<List<String>> userRoles = privateApi.getUserRoleList(username);
        if (!userRoles.payload().isPresent()) {
            LOG.info("Cannot get user roles for user: {}", username);
            return Optional.absent();
        }
        // Each role name becomes one UUID; the list keeps any repeats.
        return Optional.of(userRoles.payload().get().stream()
            .map(AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID)
            .collect(Collectors.toList()));
    }
}
