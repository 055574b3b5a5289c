/*
 * Resolves a user's groups and roles, including site-wide and parent-project roles, from one
 * private API call. Each returned string is expanded into zero or more UUIDs through the injected
 * Transformer. The inactive-user check runs first. An exception from the call gives absent, and a
 * missing payload is read as an empty list. The results from all strings are flattened in order
 * and copied into a list, so the conversion runs once per call.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.converters.RawSiteWideRoleToGerritGroup;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.AccountGroup.UUID;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge80UserGroupsRolesProvider extends
        AbstractTeamForgeUserGroupsRolesProvider {

    /**
     * Maps one raw string to UUIDs. A raw site-wide role goes through its extracted role id to the
     * site-wide converter, which may yield several UUIDs. Any other string is either a project
     * role or a project group and yields a one-element set.
     */
    static class Transformer implements Function<String, Iterable<UUID>> {

        private final RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup;

        @Inject
        Transformer(RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup) {
            this.rawSiteWideRoleToGerritGroup = rawSiteWideRoleToGerritGroup;
        }

        @Override
        public Iterable<UUID> apply(String input) {
            // site wide role - raw value
            if (AccountGroupUtil.isRawSiteWideRole(input)) {
                Optional<String> roleId = AccountGroupUtil
                        .extractRoleIdFromRaw(input);
                // A raw site-wide role with no extractable id contributes nothing instead of
                // failing.
                if (roleId.isPresent()) {
                    return rawSiteWideRoleToGerritGroup.apply(roleId.get());
                } else {
                    // no role id present
                    return Collections.emptySet();
                }
            } else {
                // Strings that are not raw site-wide roles are split by isProjectRole into role
                // names and user-group names, each with its own conversion.
                if (AccountGroupUtil.isProjectRole(input)) {
                    // project roles
                    return Sets
                            .newHashSet(AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID
                                    .apply(input));
                } else {
                    // project groups
                    return Sets
                            .newHashSet(AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID
                                    .apply(input));
                }
            }
        }
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(TeamForge80UserGroupsRolesProvider.class);

    private final PrivateApi privateApi;
    private final Transformer transformer;

    @Inject
    TeamForge80UserGroupsRolesProvider(PrivateApi privateApi,
            Transformer transformer, UserDataCache userDataCache) {
        super(userDataCache);
        this.privateApi = privateApi;
        this.transformer = transformer;
    }

    @Override
    public Optional<Iterable<UUID>> get(String username) {
        throwExceptionWhenUserIsInactive(username);
        Response<List<String>> allRolesOpt = privateApi.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
        // An exception makes the result absent; no payload means the user has no roles or groups.
        if (allRolesOpt.exception().isPresent()) {
            LOG.info("Cannot get user roles and groups for user: {}", username);
            return Optional.absent();
        }

        // payload().or(emptyList) turns a missing payload into an empty result. toList
        // materializes the flattened list eagerly, so each string is converted once here and not
        // on every later iteration.
        Iterable<UUID> roles = FluentIterable.from(allRolesOpt.payload()
                .or(Collections.<String>emptyList())).transformAndConcat(transformer).toList();
        return Optional.of(roles);
    }
}
