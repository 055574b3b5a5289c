/*
 * Maps the titles of the four default access roles to the Gerrit groups that stand for them. Three
 * titles map to fixed groups: anonymous users, registered users, and the non-restricted users
 * virtual group. The fourth maps to the direct project member group of the given TeamForge
 * project, built through GroupReferenceDataProvider. getGroupReference selects the strategy by the
 * role's title and returns an absent result for any other title.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.AccountGroupUtil;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DefaultAccessPermissionsGroupReferenceDataProvider {
    /**
     * Strategy per role title. The group-data provider is passed in as a parameter, so the static
     * table below needs no instance state.
     */
    private static interface GroupReferenceProvider {
        Optional<GroupReference> getGroupReference(GroupReferenceDataProvider accountGroupProvider, String tfProjectId);
    }

    /**
     * Shared Optional constants, built once at class load and returned as the same instances on
     * every call.
     */
    public static final Optional<GroupReference> ANONYMOUS_GROUP = Optional.of(
            new GroupReference(SystemGroupBackend.ANONYMOUS_USERS, "Anonymous Users"));
    public static final Optional<GroupReference> REGISTERED_GROUP = Optional.of(
            new GroupReference(SystemGroupBackend.REGISTERED_USERS, "Registered Users"));
    public static final Optional<GroupReference> NON_RESTRICTED_GROUP = Optional.of(
            new GroupReference(AccountGroupUtil.newNonRestrictedUsersUUID(),
                    AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName()));

    /**
     * The keys are the titles produced for indices 1 to 4. Guava's builder throws at class
     * initialisation if two of these titles are equal.
     */
    private static final ImmutableMap<String, GroupReferenceProvider> PROVIDERS = ImmutableMap.<String, GroupReferenceProvider>builder()
            .put(DefaultAccessPermissionsRoleData.getDefaultAccessRoleTitle(1), new GroupReferenceProvider() {
                @Override
                public Optional<GroupReference> getGroupReference(GroupReferenceDataProvider accountGroupProvider,
                                                                  String tfProjectId) {
                    return ANONYMOUS_GROUP;
                }
            })
            .put(DefaultAccessPermissionsRoleData.getDefaultAccessRoleTitle(2), new GroupReferenceProvider() {
                @Override
                public Optional<GroupReference> getGroupReference(GroupReferenceDataProvider accountGroupProvider,
                                                                  String tfProjectId) {
                    return REGISTERED_GROUP;
                }
            })
            .put(DefaultAccessPermissionsRoleData.getDefaultAccessRoleTitle(3), new GroupReferenceProvider() {
                @Override
                public Optional<GroupReference> getGroupReference(GroupReferenceDataProvider accountGroupProvider,
                                                                  String tfProjectId) {
                    return NON_RESTRICTED_GROUP;
                }
            })
            .put(DefaultAccessPermissionsRoleData.getDefaultAccessRoleTitle(4), new GroupReferenceProvider() {
                @Override
                public Optional<GroupReference> getGroupReference(GroupReferenceDataProvider accountGroupProvider,
                                                                  String tfProjectId) {
                    // Only this entry depends on the project; fromNullable turns a null reference
                    // into an absent result.
                    return Optional.fromNullable(accountGroupProvider.getDirectProjectMemberReference(tfProjectId));
                }
            }).build();

    private final GroupReferenceDataProvider accountGroupProvider;

    @Inject
    DefaultAccessPermissionsGroupReferenceDataProvider(GroupReferenceDataProvider accountGroupProvider) {
        this.accountGroupProvider = accountGroupProvider;
    }

    public Optional<GroupReference> getGroupReference(TeamForgeRoleData role, String tfProjectId) {
        // The lookup uses the role's exact title, so a title that differs in case or spacing finds
        // no strategy.
        GroupReferenceProvider groupReferenceProvider = PROVIDERS.get(role.getTitle());
        if (groupReferenceProvider == null) {
            return Optional.absent();
        }
        return groupReferenceProvider.getGroupReference(accountGroupProvider, tfProjectId);
    }
}
