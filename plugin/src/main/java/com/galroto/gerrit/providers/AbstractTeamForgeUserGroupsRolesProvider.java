/*
 * Base for the version-specific lookups of a user's TeamForge roles and groups. It shares the
 * inactive-user check, which stops a lookup with an unchecked exception. TeamForgeGroupMembership
 * catches that exception and answers with an empty membership.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.TeamForgeAuthBackend;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.google.common.base.Optional;

/**
 * Subclasses are expected to call throwExceptionWhenUserIsInactive before querying TeamForge for
 * the user's groups.
 */
abstract class AbstractTeamForgeUserGroupsRolesProvider implements UserGroupsRolesProvider {

    /** Thrown for a user TeamForge reports as not Active. */
    static class InactiveUserException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        InactiveUserException(String message) {
            super(message);
        }
    }

    private final UserDataCache userDataCache;

    AbstractTeamForgeUserGroupsRolesProvider(UserDataCache userDataCache) {
        this.userDataCache = userDataCache;
    }

    /**
     * A user TeamForge reports as not Active gets no groups; unknown user data lets the lookup go
     * on.
     */
    protected void throwExceptionWhenUserIsInactive(String username) {
        // Reads the user record from the cache, so this check does not itself call TeamForge on a
        // cache hit.
        Optional<UserSoapDO> userData = userDataCache.get(username);
        if (userData.isPresent() && !TeamForgeAuthBackend.isActive(userData.get())) {
            // The exception is unchecked so it can pass through get(String) of
            // UserGroupsRolesProvider, which declares no checked exceptions.
            throw new InactiveUserException(String.format("TeamForge user %s is not active", username));
        }
    }
}
