/*
 * Resolves the members of a team to Gerrit accounts. Usernames come from TeamMembersCache, and a
 * converter created for the team maps each one to an optional account. Names with no account are
 * dropped. The result is a Response holding the account set, the cache's error, or an absent
 * payload.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.caches.TeamMembersCache;
import com.galroto.gerrit.converters.TeamUsernameToAccountConverter;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.collect.Streams;
import com.google.gerrit.reviewdb.client.Account;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.stream.Collectors;

@Singleton
public class TeamAccountsProvider {
  private final TeamMembersCache membersCache;
  private final TeamUsernameToAccountConverter.Factory usernameConverterFactory;

  @Inject
  TeamAccountsProvider(TeamMembersCache membersCache, TeamUsernameToAccountConverter.Factory usernameConverterFactory) {
    this.membersCache = membersCache;
    this.usernameConverterFactory = usernameConverterFactory;
  }

  public Response<Set<Account>> get(String teamId) {
    Response<Iterable<String>> members = membersCache.get(teamId);
    if (members.payload().isPresent()) {
      TeamUsernameToAccountConverter usernameToAccountConverter
          = usernameConverterFactory.create(teamId);
      // Collecting into a set means accounts that are equal under equals appear only once.
      Set<Account> accounts = Streams.stream(members.payload().get())
          .map(usernameToAccountConverter)
          .filter(Optionals.isPresent())
          .map(Optionals.<Account> getValue())
          .collect(Collectors.toSet());
      return response(accounts);
    } else if (members.exception().isPresent()) {
      return Response.toErrorResponseOfType(members);
    } else {
      return emptyResponse();
    }
  }

  private Response<Set<Account>> emptyResponse() {
    return response(null);
  }

  private Response<Set<Account>> response(Set<Account> accounts) {
    // fromNullable turns the null from emptyResponse into an absent payload, so "empty" here means
    // absent rather than an empty set.
    return new Response<>(Optional.fromNullable(accounts));
  }
}
