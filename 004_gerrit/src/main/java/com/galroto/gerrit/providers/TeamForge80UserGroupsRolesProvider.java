/*
 * Turns a user's TeamForge role and group strings into Gerrit group UUIDs. get first runs the
 * inherited inactive-user check, then asks the private API for all of the user's roles and groups,
 * including site-wide and parent-project roles. If the response carries an exception, get logs it
 * and returns absent. Otherwise each string passes through Transformer, and the UUID iterables it
 * produces are flattened into one list.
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
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForge80UserGroupsRolesProvider extends AbstractTeamForgeUserGroupsRolesProvider {
    /**
     * Maps one API string to zero or more group UUIDs; returning an iterable lets a site-wide role
     * expand to several groups and lets an unusable one contribute nothing.
     */
    static class Transformer implements Function<String, Iterable<AccountGroup.UUID>> {
        private final RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup;

        @Inject
        Transformer(RawSiteWideRoleToGerritGroup rawSiteWideRoleToGerritGroup) {
            this.rawSiteWideRoleToGerritGroup = rawSiteWideRoleToGerritGroup;
        }

        @Override
        public Iterable<AccountGroup.UUID> apply(String input) {
            // The raw site-wide check runs first; any string that is neither a raw site-wide role
            // nor a project role falls through to the user-group conversion.
            if (AccountGroupUtil.isRawSiteWideRole(input)) {
                Optional<String> roleId = AccountGroupUtil.extractRoleIdFromRaw(input);
                if (roleId.isPresent()) {
                    return rawSiteWideRoleToGerritGroup.apply(roleId.get());
                } else {
                    // A raw site-wide role whose id cannot be extracted yields an empty set, so
                    // transformAndConcat skips it instead of failing the whole lookup.
                    return Collections.emptySet();
                }
            } else if (AccountGroupUtil.isProjectRole(input)) {
                return Sets.newHashSet(AccountGroupUtil.ROLE_NAME_TO_ACCOUNT_GROUP_UUID.apply(input));
            } else {
                return Sets.newHashSet(AccountGroupUtil.USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID.apply(input));
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(TeamForge80UserGroupsRolesProvider.class);
    private final PrivateApi privateApi;
    private final Transformer transformer;

    @Inject
    TeamForge80UserGroupsRolesProvider(PrivateApi privateApi, Transformer transformer,
                                       UserDataCache userDataCache) {
        super(userDataCache);
        this.privateApi = privateApi;
        this.transformer = transformer;
    }

    @Override
    public Optional<Iterable<AccountGroup.UUID>> get(String username) {
        // The inherited check runs before any remote call is made.
        throwExceptionWhenUserIsInactive(username);
        Response<List<String>> allRolesOpt = privateApi.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
        // Only the exception is tested, so the payload read below relies on a payload being
        // present whenever no exception is.
        if (allRolesOpt.exception().isPresent()) {
            LOG.info("Cannot get user roles and groups for user: {}", username);
            return Optional.absent();
        }
        // For example, a site-wide role mapping to two groups, one project role and one user group
        // give a list of four UUIDs; toList keeps duplicates.
        List<AccountGroup.UUID> roles = FluentIterable.from(allRolesOpt.payload().get())
                .transformAndConcat(transformer)
                .toList();
        return Optional.of(roles);
    }
}
