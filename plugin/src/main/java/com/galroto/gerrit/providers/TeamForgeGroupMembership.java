/*
 * Resolves a user's group membership from the cache first. A cached set is returned as a
 * ListGroupMembership. Otherwise the version-specific provider is asked, and a non-empty result is
 * stored for later calls. Inactive users get an empty membership, and nothing is cached for them.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.caches.UserMembershipsCache;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupMembership;
import com.google.gerrit.server.account.ListGroupMembership;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TeamForge group memberships of a user, kept in the user memberships cache once found.
 */
@Singleton
public class TeamForgeGroupMembership {

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeGroupMembership.class);

    /**
     * A Provider, so the implementation is fetched on each cache miss rather than at injection.
     */
    private final Provider<TeamForgeGroupMembershipProvider> membershipProvider;
    private final UserMembershipsCache membershipsCache;

    @Inject
    TeamForgeGroupMembership(Provider<TeamForgeGroupMembershipProvider> membershipProvider,
                             UserMembershipsCache membershipsCache) {
        this.membershipProvider = membershipProvider;
        this.membershipsCache = membershipsCache;
    }

    public GroupMembership get(String username) {
        Optional<Set<AccountGroup.UUID>> cached = membershipsCache.get(username);
        if (cached.isPresent()) {
            return new ListGroupMembership(cached.get());
        }
        Set<AccountGroup.UUID> groups;
        try {
            // Only InactiveUserException is handled here. Any other runtime failure from the
            // provider reaches the caller, and nothing is cached.
            groups = membershipProvider.get().get(username);
        } catch (AbstractTeamForgeUserGroupsRolesProvider.InactiveUserException e) {
            LOG.info(e.getMessage());
            // Returns before the cache write, so an inactive user is checked again on the next
            // call and gets groups once active.
            return GroupMembership.EMPTY;
        }
        // An empty answer may come from an unreachable TeamForge, so it is not kept.
        if (!groups.isEmpty()) {
            membershipsCache.put(username, groups);
        }
        // An empty set still gives a ListGroupMembership, one that contains no group.
        return new ListGroupMembership(groups);
    }
}
