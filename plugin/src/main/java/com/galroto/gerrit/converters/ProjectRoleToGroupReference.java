/*
 * Builds a Gerrit GroupReference for a TeamForge role. It takes the group name and UUID from the
 * GroupReferenceDataProvider and pairs them into one reference.
 */
package com.galroto.gerrit.converters;

import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.function.Function;

@Singleton
public class ProjectRoleToGroupReference implements
        Function<TeamForgeRoleData, GroupReference> {

    private final GroupReferenceDataProvider accountGroupProvider;

    @Inject
    ProjectRoleToGroupReference(final GroupReferenceDataProvider accountGroupProvider) {
        this.accountGroupProvider = accountGroupProvider;
    }

    @Override
    public GroupReference apply(TeamForgeRoleData input) {
        String name = accountGroupProvider.getName(input);
        AccountGroup.UUID uuid = accountGroupProvider.getUUID(input);
        // The reference always pairs both lookups; this method does not check whether either value
        // is null.
        return new GroupReference(uuid, name);
    }

}
