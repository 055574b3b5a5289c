/*
 * Offers TeamForge user groups whose names start with a given prefix as Gerrit group references.
 * Every user group from the provider is streamed, filtered with UserGroupNameStartsWithPredicate,
 * converted by UserGroupToGroupReference and collected into a Set. The full group list is fetched
 * on each call, and the prefix-matching rules live in the predicate.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.UserGroupToGroupReference;
import com.galroto.gerrit.predicates.UserGroupNameStartsWithPredicate;
import com.galroto.gerrit.providers.TeamForgeAllUserGroupsProvider;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.stream.Collectors;

@Singleton
class TeamForgeUserGroupSuggester
{
    private final TeamForgeAllUserGroupsProvider allUserGroupsProvider;

    private final UserGroupToGroupReference userGroupToGroupReference;

    @Inject
    TeamForgeUserGroupSuggester( TeamForgeAllUserGroupsProvider allUserGroupsProvider,
                                 UserGroupToGroupReference userGroupToGroupReference )
    {
        this.allUserGroupsProvider = allUserGroupsProvider;
        this.userGroupToGroupReference = userGroupToGroupReference;
    }

    Collection<GroupReference> suggest( final String prefix )
    {
        // The converter is passed directly to map, so each matching user group yields exactly one
        // GroupReference.
        return Streams.stream( allUserGroupsProvider.get() )
                      .filter( new UserGroupNameStartsWithPredicate( prefix ) )
                      .map( userGroupToGroupReference )
                      .collect( Collectors.toSet() );
    }
}
