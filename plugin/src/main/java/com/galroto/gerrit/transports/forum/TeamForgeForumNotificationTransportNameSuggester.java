/*
 * Offers up to nine forum suggestions for a repository as the user types. suggest() resolves the
 * repository to its TeamForge project ID and fetches that project's forum list. It keeps rows
 * whose title or ID matches the prefix and that the forum access check allows, then maps them to
 * title and ID pairs. A missing repository, an empty prefix or an absent forum list gives an empty
 * list.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@Singleton
public class TeamForgeForumNotificationTransportNameSuggester implements
    NotificationTransportNameSuggester {
  /**
   * This is the minimum prefix length; with a value of 1, only an empty prefix is rejected.
   */
  private static final int NO_OF_LETTERS = 1;

  private final DiscussionSoap discuss;
  private final TeamForgeForumAccess forumAccess;
  private final TeamForgeRepositoryData repositoryDataProvider;

  @Inject
  TeamForgeForumNotificationTransportNameSuggester(
      DiscussionSoap discuss,
      TeamForgeForumAccess forumAccess,
      TeamForgeRepositoryData repositoryDataProvider) {
    this.discuss = discuss;
    this.forumAccess = forumAccess;
    this.repositoryDataProvider = repositoryDataProvider;
  }

  @Override
  public List<Suggestion> suggest(String repoName, String prefix) {
    if (prefix.length() < NO_OF_LETTERS) {
      return Collections.emptyList();
    } else {
      Optional<TeamForgeRepositoryData.RepositoryData> repoData = repositoryDataProvider.get(repoName);
      if (!repoData.isPresent()) {
        return Collections.emptyList();
      }
      String projectId = repoData.get().projectId;
      Response<Forum2SoapList> forums = discuss.getForumList2(projectId);
      if (forums.payload().isPresent()) {
        return Arrays
            .stream(forums.payload().get().getDataRows())
            .filter(Functions.forumTitleStartsWith(prefix).or(Functions.forumIdStartsWith(prefix)))
            .filter(r -> forumAccess.canViewById(projectId, r.getId()))
            .limit(9L)
            .map(Functions.TO_SUGGESTION)
            .collect(Collectors.toList());
      } else {
        return Collections.emptyList();
      }
    }
  }
}
