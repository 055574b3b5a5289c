/*
 * Suggests TeamForge teams as Gerrit group references for a search string within one Gerrit
 * project. A lookup resolves the project to its TeamForge project, the TeamsCache supplies that
 * project's teams, and a case-insensitive name match or a team-ID suffix match picks which teams
 * become references. When team support is off, no TeamForge project is mapped, or the cached
 * response has no payload or carries an error, the result is an empty set rather than an
 * exception.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeTeamsSupported;
import com.galroto.gerrit.caches.TeamsCache;
import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.converters.TeamData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@Singleton
public class TeamForgeTeamsSuggester
{

    private final TeamForgeProjectProvider tfProjectProvider;

    private final TeamsCache teamsCache;

    private final GroupReferenceDataProvider referenceProvider;

    private final boolean supportTeams;

    @Inject
    TeamForgeTeamsSuggester( TeamForgeProjectProvider tfProjectProvider,
                             TeamsCache teamsCache,
                             GroupReferenceDataProvider referenceProvider,
                             @TeamForgeTeamsSupported boolean supportTeams )
    {
        this.tfProjectProvider = tfProjectProvider;
        this.teamsCache = teamsCache;
        this.referenceProvider = referenceProvider;
        this.supportTeams = supportTeams;
    }

    public Collection<GroupReference> suggest( final String name, final Project project )
    {
        if ( !supportTeams )
        {
            return Collections.emptySet();
        }
        // An absent Optional means the Gerrit project has no TeamForge counterpart, so there is
        // nothing to look up in the cache.
        final Optional<String> tfProject = tfProjectProvider.apply( project );
        if ( !tfProject.isPresent() )
        {
            return Collections.emptySet();
        }
        final Response<Iterable<TeamData>> teams = teamsCache.get( tfProject.get() );
        if ( teams.isPayloadAbsentOrHasError() )
        {
            return Collections.emptySet();
        }
        // Lowercased once, before the predicate, so each team comparison reuses it; name must be
        // non-null because toLowerCase runs before any emptiness check.
        final String nameInLowerCase = name.toLowerCase();
        final Predicate<TeamData> predicate = new Predicate<TeamData>()
        {
            @Override
            public boolean test( final TeamData input )
            {
                // An empty query matches nothing. Otherwise, "abc" matches a team named
                // "MyABCTeam" through the lowercased contains test, and the query also matches
                // when it ends with the team ID, which is compared exactly as returned.
                return !Strings.isNullOrEmpty( nameInLowerCase ) && (
                                input.getTeamName().toLowerCase().contains( nameInLowerCase ) || nameInLowerCase.endsWith(
                                                input.getTeamId() ) );
            }
        };
        // Matches are collected into a Set, so the returned collection has no ordering.
        return Streams.stream( teams.payload().get() )
                      .filter( predicate )
                      .map( t -> referenceProvider.getTeamReference( t ) )
                      .collect( Collectors.toSet() );
    }
}
