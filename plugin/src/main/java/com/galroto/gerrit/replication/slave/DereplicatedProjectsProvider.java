/*
 * Computes which Gerrit projects count as no longer replicated to this replica. It takes the
 * project-to-repository-id map from RepositoryNameToIdProvider and asks the SOAP service for this
 * replica's repository list, keeping the ids of rows that are not pending removal. It returns
 * every project whose id is not both in that list and among the repositories the external system
 * still reports. SOAP results are handled case by case: a missing replica list marks all projects,
 * an exception marks none, and a missing repository list counts every repository as still
 * existing.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapRow;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Retrieves names of projects that are in Gerrit but are not listed
 * in the replica repository list for replica with id specified in {@link ReplicationSlaveConfig#getReplicaId()}
 */
public class DereplicatedProjectsProvider implements Provider<Iterable<Project.NameKey>> {
    private static final Function<ReplicaRepositorySoapRow, String> TO_REPO_ID = new ReplicationToRepositoryIdConverter();
    private static final ActiveReplicaPredicate ONLY_ACTIVE = new ActiveReplicaPredicate();
    private final ReplicationSlaveConfig slaveCfg;
    private final ScmSoap scmSoap;
    private final RepositoryNameToIdProvider reposProvider;

    @Inject
    DereplicatedProjectsProvider(ReplicationSlaveConfig slaveCfg,
                                 ScmSoap scmSoap,
                                 RepositoryNameToIdProvider reposProvider) {
        this.slaveCfg = slaveCfg;
        this.scmSoap = scmSoap;
        this.reposProvider = reposProvider;

    }

    @Override
    public Iterable<Project.NameKey> get() {
        Map<Project.NameKey, String> existingRepos = reposProvider.get();
        // With no known projects there is nothing to compare, so both SOAP calls are skipped.
        if (existingRepos.isEmpty()) {
            return Collections.emptySet();
        }

        Response<ReplicaRepositorySoapList> tfReplicaReposOpt = scmSoap.getReplicaRepositoryList(slaveCfg.getReplicaId());
        // A missing replica list makes every known project count as dereplicated. This is checked
        // before the exception case.
        if (tfReplicaReposOpt.isMissing()) {
            return existingRepos.keySet();
        }
        // An exception yields an empty result, so a failed call never causes projects to be
        // reported.
        if (tfReplicaReposOpt.exception().isPresent()) {
            return Collections.emptySet();
        }

        // Rows with status PENDING_REMOVAL are excluded, so a repository on its way off the
        // replica already counts as not replicated.
        List<String> tfReplicaRepos = Arrays.stream(tfReplicaReposOpt.payload().get().getDataRows())
                .filter(ONLY_ACTIVE)
                .map(TO_REPO_ID)
                .collect(Collectors.toList());

        IsReplicatedRepository isReplicated = new IsReplicatedRepository(tfReplicaRepos);
        // Built on each get, so the external system's repository list is fetched again for every
        // call.
        IsExistingRepository isExisting = new IsExistingRepository();

        // A project is returned when it fails "replicated and existing". For example, id r1 in the
        // active list but absent from the external list is returned, and id r2 absent from the
        // active list is returned whether or not it exists.
        return existingRepos.entrySet().stream()
                .filter(isReplicated.and(isExisting).negate())
                .map(m -> m.getKey())
                .collect(Collectors.toSet());
    }

    private class IsExistingRepository implements Predicate<Map.Entry<Project.NameKey, String>> {
        private final Optional<Set<String>> existingRepositories;

        IsExistingRepository() {
            Response<RepositorySoapList> repoListOpt = scmSoap.getRepositoryListForExternalSystem();
            // Without a payload the set stays absent and test accepts every entry, so an
            // unavailable list never marks a project as gone.
            if (!repoListOpt.payload().isPresent()) {
                this.existingRepositories = Optional.absent();
                return;
            }
            this.existingRepositories = Optional.of(Arrays.stream(repoListOpt.payload().get().getDataRows())
                    .map(e -> e.getId())
                    .collect(Collectors.toSet()));
        }

        @Override
        public boolean test(Map.Entry<Project.NameKey, String> input) {
            return !existingRepositories.isPresent() || existingRepositories.get().contains(input.getValue());
        }
    }

    private static class IsReplicatedRepository implements Predicate<Map.Entry<Project.NameKey, String>> {
        private final List<String> repoIds;

        IsReplicatedRepository(List<String> replicaRepos) {
            this.repoIds = replicaRepos;
        }

        @Override
        public boolean test(Map.Entry<Project.NameKey, String> input) {
            return repoIds.contains(input.getValue());
        }
    }

    private static class ReplicationToRepositoryIdConverter implements Function<ReplicaRepositorySoapRow, String> {
        @Override
        public String apply(ReplicaRepositorySoapRow input) {
            return input.getRepositoryId();
        }
    }

    private static class ActiveReplicaPredicate implements Predicate<ReplicaRepositorySoapRow> {
        @Override
        public boolean test(final ReplicaRepositorySoapRow input) {
            // Any other status, null included, counts as active because equals is called on the
            // constant.
            return !"PENDING_REMOVAL".equals(input.getStatus());
        }
    }

}
