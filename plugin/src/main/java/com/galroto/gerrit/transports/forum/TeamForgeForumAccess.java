/*
 * Answers forum permission questions for the current request's user by asking the remote user
 * service for one named permission. Viewing needs only the project and forum ids. Modifying first
 * maps the Gerrit project to its repository data and has the verifier confirm the forum belongs to
 * it. Any failure, missing data or user without a username ends in false.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * TeamForge permissions of the calling user on forums.
 */
@Singleton
public class TeamForgeForumAccess {
  private static final String VIEW = "discussion_view";
  private static final String ADMIN = "discussion_admin";

  private final UserSoap userSoap;
  private final Provider<CurrentUser> user;
  private final TeamForgeForumVerifier verifier;
  private final TeamForgeRepositoryData repositoryData;

  @Inject
  TeamForgeForumAccess(UserSoap userSoap, Provider<CurrentUser> user,
      TeamForgeForumVerifier verifier, TeamForgeRepositoryData repositoryData) {
    this.userSoap = userSoap;
    this.user = user;
    this.verifier = verifier;
    this.repositoryData = repositoryData;
  }

  public boolean canViewById(String tfProjectId, String forumId) {
    return hasPermission(tfProjectId, VIEW, forumId);
  }

  /**
   * The forum must belong to the project's TeamForge project, and the user must administer it.
   */
  public boolean canModify(String gerritProjectName, String forumId) {
    Optional<TeamForgeRepositoryData.RepositoryData> repoData =
        repositoryData.get(gerritProjectName);
    // Short-circuiting keeps the permission call last; without repository data, neither the
    // verifier nor the permission check runs.
    return repoData.isPresent() && verifier.verify(gerritProjectName, forumId)
        && hasPermission(repoData.get().projectId, ADMIN, forumId);
  }

  private boolean hasPermission(String tfProjectId, String operation, String forumId) {
    String username = user.get().getUserName();
    // A user without a username is denied without any remote call.
    if (username == null) {
      return false;
    }
    // A failed or missing response has no payload, so it counts as denied.
    return userSoap.hasPermission(username, tfProjectId, operation, forumId).payload()
        .or(Boolean.FALSE);
  }
}
