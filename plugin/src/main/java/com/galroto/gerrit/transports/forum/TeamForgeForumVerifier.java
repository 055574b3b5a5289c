/*
 * Checks that a transport ID names an existing forum of the repository's TeamForge project.
 * verify() maps the project name to a project ID and lists that project's forums. It returns true
 * only when some row's ID equals transportId exactly; an unknown project or an absent forum list
 * yields false.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

@Singleton
class TeamForgeForumVerifier {
  private final DiscussionSoap discussionSoap;
  private final TeamForgeRepositoryData repositoryDataProvider;

  @Inject
  TeamForgeForumVerifier(DiscussionSoap discussionSoap, TeamForgeRepositoryData repositoryDataProvider) {
    this.discussionSoap = discussionSoap;
    this.repositoryDataProvider = repositoryDataProvider;
  }

  @SuppressWarnings({ "restriction" })
  public boolean verify(String projectName, String transportId) {
    Optional<TeamForgeRepositoryData.RepositoryData> repoDataOpt = repositoryDataProvider.get(projectName);
    if (repoDataOpt.isPresent()) {
     Optional<Forum2SoapList> payload =
          discussionSoap.getForumList2(repoDataOpt.get().projectId).payload();
     if (payload.isPresent()) {
       // The ID comparison is exact, with no case folding, unlike the title match used for
       // suggestions.
       return Arrays.stream(payload.get().getDataRows())
         .filter(r -> r.getId().equals(transportId)).findAny().isPresent();
     }
    }
    return false;
  }
}
