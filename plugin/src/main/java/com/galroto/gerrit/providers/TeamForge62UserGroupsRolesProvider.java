/*
 * Collects the group and role UUIDs a user belongs to by combining two remote lookups: the user's
 * groups from the SOAP service and the user's role names from the private API. get runs the
 * inherited inactive-user check first, then fetches groups, then roles. If either lookup returns
 * no payload, the whole result is absent, never partial. Each group also pulls in the account
 * groups mapped to it in the mapping cache, and role names are turned into UUIDs through
 * AccountGroupUtil.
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
import com.google.gerrit.reviewdb.client.AccountGroup.UUID;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge62UserGroupsRolesProvider extends
        AbstractTeamForgeUserGroupsRolesProvider {

    private static final Logger LOG = LoggerFactory
            .getLogger(TeamForge62UserGroupsRolesProvider.class);

    private final UserSoap soap;
    private final PrivateApi privateApi;
    private final UserGroupMappingCacheProvider userGroupMappingCache;

    @Inject
    TeamForge62UserGroupsRolesProvider(UserSoap soap, PrivateApi privateApi,
            UserGroupMappingCacheProvider userGroupMappingCache,
            UserDataCache userDataCache) {
        super(userDataCache);
        this.soap = soap;
        this.privateApi = privateApi;
        this.userGroupMappingCache = userGroupMappingCache;
    }

    @Override
    public Optional<Iterable<UUID>> get(String username) {
        // Runs before any remote call, so an inactive user never triggers the SOAP or private API
        // requests.
        throwExceptionWhenUserIsInactive(username);

        Optional<Iterable<UUID>> groupIds = getUserGroups(username);
        // Returning here skips the role lookup entirely when the groups could not be read.
        if (!groupIds.isPresent()) {
            return Optional.absent();
        }
        Optional<Iterable<UUID>> userRoles = getUserRoles(username);
        if (!userRoles.isPresent()) {
            return Optional.absent();
        }
        // Iterables.concat gives a live view of the groups followed by the roles; a UUID that
        // appears in both parts is not removed twice over.
        Iterable<UUID> groupsAndRoles = Iterables.concat(groupIds.get(),
                userRoles.get());
        return Optional.of(groupsAndRoles);
    }

    private Optional<Iterable<UUID>> getUserGroups(String username) {
        Response<UserGroupSoapList> soapResp = soap
                .getUserGroupListForUser(username);
        if (!soapResp.payload().isPresent()) {
            LOG.info("Cannot get user groups for user: {}", username);
            return Optional.absent();
        }
        // A HashSet, so a UUID reached through several groups or mappings appears only once.
        Set<UUID> userGroups = new HashSet<>();
        for (UserGroupSoapRow userGroup : soapResp.payload().get()
                .getDataRows()) {

            // we can have some AccountGroupToUserGroup associations for users,
            // we should also consider them
            userGroups.addAll(userGroupMappingCache.get(userGroup.getId()));
            // The group's own UUID is added alongside any mapped ones, so a group with no mapping
            // still contributes exactly one entry.
            userGroups.add(AccountGroupUtil.newUUID(userGroup));
        }

        return Optional.of((Iterable<UUID>) userGroups);
    }

    private Optional<Iterable<UUID>> getUserRoles(String username) {
        Response<List<String>> userRoles = privateApi
                .getUserRoleList(username);
        if (!userRoles.payload().isPresent()) {
            LOG.info("Cannot get user roles for user: {}", username);
            return Optional.absent();
        }
        return Optional.of((Iterable<UUID>) userRoles.payload().get().stream()
                .map(AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID)
                .collect(Collectors.toList()));
    }
}
