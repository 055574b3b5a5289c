/*
 * Bundles the nine refresh and sync statistics holders into one immutable value. The constructor
 * stores each argument in a final field as given, with no null check or copying. Each getter
 * returns that same reference, so callers reading stats through it see whatever state the
 * underlying objects hold at the time.
 */
package com.galroto.gerrit.stats;

public class AllStats {
    private final FullSyncStats fullSync;
    private final RepoRefreshStats repoRefresh;
    private final RoleRefreshStats roleRefresh;
    private final UserRefreshStats userRefreshStats;
    private final ProjectRefreshStats projectRefreshStats;
    private final SshKeysRefreshStats sshKeysRefreshStats;
    private final TeamRefreshStats teamRefreshStats;
    private final ReplicationStats replicationStats;
    private final ExternalSystemRefreshStats systemRefreshStats;

    /**
     * Every parameter has a distinct type, so the compiler checks the argument order. A null
     * argument is stored and later returned unchanged by its getter.
     */
    public AllStats(FullSyncStats fullSyncStats,
                    RepoRefreshStats repoRefreshStats,
                    RoleRefreshStats roleRefreshStats,
                    UserRefreshStats userRefreshStats,
                    ProjectRefreshStats projectRefreshStats,
                    SshKeysRefreshStats sshKeysRefreshStats,
                    TeamRefreshStats teamRefreshStats,
                    ReplicationStats replicationStats,
                    ExternalSystemRefreshStats systemRefreshStats) {
        this.fullSync = fullSyncStats;
        this.repoRefresh = repoRefreshStats;
        this.roleRefresh = roleRefreshStats;
        this.userRefreshStats = userRefreshStats;
        this.projectRefreshStats = projectRefreshStats;
        this.sshKeysRefreshStats = sshKeysRefreshStats;
        this.teamRefreshStats = teamRefreshStats;
        this.replicationStats = replicationStats;
        this.systemRefreshStats = systemRefreshStats;
    }

    public FullSyncStats getFullSyncStats() {
        return fullSync;
    }

    public RepoRefreshStats getRepoRefreshStats() {
        return repoRefresh;
    }

    public RoleRefreshStats getRoleRefreshStats() {
        return roleRefresh;
    }

    public UserRefreshStats getUserRefreshStats() {
        return userRefreshStats;
    }

    public ProjectRefreshStats getProjectRefreshStats() {
        return projectRefreshStats;
    }

    public SshKeysRefreshStats getSshKeysRefreshStats() {
        return sshKeysRefreshStats;
    }

    public TeamRefreshStats getTeamRefreshStats() {
        return teamRefreshStats;
    }

    public ReplicationStats getReplicationStats() {
        return replicationStats;
    }

    /**
     * Returns the ExternalSystemRefreshStats holder; the getter and field names drop the External
     * prefix that the type and parameter carry.
     */
    public ExternalSystemRefreshStats getSystemRefreshStats() {
        return systemRefreshStats;
    }
}
