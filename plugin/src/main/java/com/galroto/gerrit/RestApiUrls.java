/*
 * Builds the relative paths of the plugin's REST endpoints. Callers pass a real id to build a
 * request path, or a wildcard or regex fragment to register a servlet pattern. Ids go in through
 * String.format as they are, with no escaping, so a null id becomes the text "null".
 */
package com.galroto.gerrit;

public final class RestApiUrls {

    public static final String getStatusUrl() {
        return "/status";
    }

    public static final String getHealthUrl() {
        return "/health";
    }

    public static final String getProjectUrl(String projectId) {
        return String.format("/project/%s", projectId);
    }

    public static final String getFullRefreshUrl() {
        return "/refresh";
    }

    public static final String getRepoRefreshUrl(String repoId) {
        return String.format("/refresh/repositories/%s", repoId);
    }

    public static String getUserRefreshUrl(String userName) {
        return String.format("/refresh/users/%s", userName);
    }

    public static final String getUserKeySyncUrl(String userId) {
        // This path is under "/gerrit/users" rather than the "/refresh" prefix that the other
        // id-based paths use.
        return String.format("/gerrit/users/%s/sshkeys", userId);
    }

    public static final String getUserGroupRefreshUrl(String userGroupName) {
        return String.format("/refresh/groups/%s", userGroupName);
    }

    public static final String getProjectRolesRefreshUrl(
                                                    String projectRoleName) {
        return String.format("/refresh/roles/%s", projectRoleName);
    }

    public static final String getProjectRefreshUrl(String projectId) {
        return String.format("/refresh/projects/%s", projectId);
    }

    public static final String getTeamRefreshUrl(String teamId) {
        return String.format("/refresh/teams/%s", teamId);
    }

    public static final String getSystemRefreshUrl() {
        return "/refresh/system";
    }

    public static final String getSlavesRefreshUrl(String replicaId) {
        return String.format("/refresh/slaves/%s", replicaId);
    }

    public static final String getSlavesFullRefreshUrl() {
        // With no format arguments, String.format returns the literal unchanged.
        return String.format("/refresh/slaves");
    }

    public static final String getSlaveProjectsRefreshUrl() {
        // The same path as getProjectRefreshUrl, but without the trailing id segment.
        return String.format("/refresh/projects");
    }

    public static final String getSlavesRepositoryRefreshUrl(String replicaId,
                                                             String repoId) {
        // Appends the repository as one more segment, so ("replica0001", "repo") gives
        // "/refresh/slaves/replica0001/repo".
        return String.format("%s/%s",
                                getSlavesRefreshUrl(replicaId), repoId);
    }

    private RestApiUrls() {
        // Utility class, this prevents it from creating instances.
    }
}
