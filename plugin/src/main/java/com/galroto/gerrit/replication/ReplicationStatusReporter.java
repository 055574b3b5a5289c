/*
 * Reports the replication lifecycle of managed replicas to a remote service through PrivateApi and
 * mirrors each step to a DroppingSchedulerNotifier. Gerrit replication events come in through
 * start(ReplicationScheduledEvent) and completed(RefReplicatedEvent). URI-based overloads serve
 * callers that only know a push URI. The operation id returned when a start is reported is kept in
 * operationIds, keyed by replica, repo and ref. It is removed and reported when the matching
 * completion arrives, so a start must come before its completion for the result to reach the
 * service. Replicas whose completion report failed are queued in replicasToReset and are sent a
 * reset after a later successful report or an explicit cleanup.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.annotations.ReplicationStatusRun;
import com.galroto.gerrit.caches.RepoNameCache;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.googlesource.gerrit.plugins.replication.RefReplicatedEvent;
import com.googlesource.gerrit.plugins.replication.ReplicationScheduledEvent;
import com.googlesource.gerrit.plugins.replication.ReplicationState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.mina.util.ConcurrentHashSet;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReplicationStatusReporter {

    private static final String SERVICE_NAME = "ReplicationService";
    private static final boolean SUCCESS = true;
    /**
     * When a push for this ref name starts, every other tracked operation on the same replica and
     * repo is closed as successful, whatever its ref.
     */
    final static String ALL_REFS = "..all..";
    private static final Logger LOG = LoggerFactory
            .getLogger(ReplicationStatusReporter.class);
    private final PrivateApi privateApi;
    private final PushUriToReplicationData pushUriToReplicationData;
    /**
     * Maps (replicaId, repoId, ref) to the operation id the API returned at start. An entry is
     * removed by the matching completion, by a newer start for the same key, or by an "..all.."
     * start on the same replica and repo.
     */
    private final Map<ReplicationData, String> operationIds;
    /**
     * Holds replicas whose completion report failed for a reason other than a missing replica.
     * resetNotifications drains it.
     */
    private final Set<String> replicasToReset;
    private final DroppingSchedulerNotifier notifier;
    private final ReplicationRetryDelayHandlersCache delayHandlersCache;

    @Inject
    ReplicationStatusReporter(final PrivateApi privateApi,
            final PushUriToReplicationData purhUriToReplicationData,
            final ReplicationRetryDelayHandlersCache delayHandlersCache,
            @ReplicationStatusRun final DroppingSchedulerNotifier notifier) {
        this.privateApi = privateApi;
        this.pushUriToReplicationData = purhUriToReplicationData;
        this.delayHandlersCache = delayHandlersCache;
        this.operationIds = new ConcurrentHashMap<>();
        this.replicasToReset = new ConcurrentHashSet<String>();
        this.notifier = notifier;
    }

    /**
     * Clears the API connection state first, then retries every queued reset. Returns absent if
     * nothing was queued, false if a reset failed for a reason other than a missing replica, and
     * true otherwise.
     */
    public Optional<Boolean> cleanConnectionStateAndResetNotifications() {
        privateApi.resetConnectionState();
        return resetNotifications();

    }

    /**
     * Sends a reset for each given id directly and leaves replicasToReset alone. Failures are only
     * logged by resetReplica.
     */
    void reset(Collection<String> replicaIds) {
        for (String replicaId : replicaIds) {
            resetReplica(replicaId);
        }
    }

    /**
     * Keeps only the configurations whose first push URI, written as host:port, equals targetNode
     * and that contain projectName.
     */
    private List<TeamForgeDestinationConfiguration> filterConfigs(
            Iterable<TeamForgeDestinationConfiguration> input,
            final String projectName,
            final String targetNode)
    {
        return Streams.stream(input)
                .filter(new IsForThisTarget(projectName, targetNode))
                .collect(Collectors.toList());
    }

    void start(final ReplicationScheduledEvent event) {
        final String projectName = event.getProjectNameKey().get();
        Map<String, String> repoNameMapping = pushUriToReplicationData.repoNameCache.inverse();
        String repoId = repoNameMapping.get(projectName);
        // If the full project name has no mapping, the lookup is retried without the prefix, so
        // "TF-Projects/abc" looks up "abc".
        if (Strings.isNullOrEmpty(repoId)) {
            String withoutPrefix = projectName.replace("TF-Projects/", "");
            repoId = repoNameMapping.get(withoutPrefix);
        }
        // Projects with no repo id are not reported at all.
        if (Strings.isNullOrEmpty(repoId)) {
            return;
        }

        List<TeamForgeDestinationConfiguration> configs =
                filterConfigs(pushUriToReplicationData.configCache.getAll(), projectName, event.targetNode);

        for (TeamForgeDestinationConfiguration cfg : configs)
        {
            String replicaId = cfg.getReplicaId();
            ReplicationData rData = new ReplicationData(replicaId, repoId, event.getRefName());
            // A leftover id for the same replica, repo and ref means the earlier push never
            // reported completion. It is closed as successful before the new start, so at most one
            // id per key is tracked.
            String operationId = operationIds.remove(rData);
            if (operationId != null) {
                LOG.trace("Notify TF that stale operation {} for [{}, {}, {}] was successful",
                        operationId, replicaId, repoId, event.getRefName());
                completed(operationId, SUCCESS, replicaId);
            }
            // Comes back absent for replicas missing from the config cache or when the API
            // returned no payload; nothing is recorded in that case.
            Optional<String> newOpId = start(replicaId, repoId);
            if (!newOpId.isPresent()) {
                LOG.trace("Operation id is not avaliable for [{}, {}, {}]",
                        replicaId, repoId, event.getRefName());
                continue;
            } else {
                operationId = newOpId.get();
            }
            LOG.trace("Operation {} for [{}, {}, {}] was started",
                    operationId, replicaId, repoId, event.getRefName());
            // This runs before the new id is put, so the new operation is not closed along with
            // the stale ones.
            if (ALL_REFS.equals(event.getRefName())) {
                completeStaleOperations(rData);
            }
            operationIds.put(rData, operationId);
        }
    }

    /**
     * Resolves the replica from the URI host and the repo from the exact project name, and returns
     * absent if either cannot be resolved.
     */
    Optional<String> start(URIish uri, String projectName) {
        Optional<ReplicationData> replicationDataOpt = pushUriToReplicationData.convert(uri, projectName);
        if (!replicationDataOpt.isPresent()) {
            LOG.error("Cannot obtain replication data from push url {}", uri);
            return Optional.absent();
        }
        String repoId = replicationDataOpt.get().repoId;
        String replicaId = replicationDataOpt.get().replicaId;
        if (Strings.isNullOrEmpty(repoId) || Strings.isNullOrEmpty(replicaId)) {
            return Optional.absent();
        }
        return start(replicaId, repoId);
    }

    void completed(final RefReplicatedEvent event)
    {
        // Looks up the repo the same way start did, so both sides build the same ReplicationData
        // key.
        Map<String, String> repoNameMapping = pushUriToReplicationData.repoNameCache.inverse();
        String repoId = repoNameMapping.get(event.getProjectNameKey().get());
        if (Strings.isNullOrEmpty(repoId)) {
            // Looked up as start did, so parent projects "TF-Projects/<id>" are completed too.
            repoId = repoNameMapping.get(event.getProjectNameKey().get().replace("TF-Projects/", ""));
        }
        if (Strings.isNullOrEmpty(repoId)) {
            return;
        }

        // Any status other than FAILED, compared case-insensitively, counts as success.
        boolean status = !ReplicationState.RefPushResult.FAILED.name().equalsIgnoreCase(event.status);

        List<TeamForgeDestinationConfiguration> configs =
                filterConfigs(
                        pushUriToReplicationData.configCache.getAll(),
                        event.getProjectNameKey().get(), event.targetNode);

        for (TeamForgeDestinationConfiguration cfg : configs)
        {
            String replicaId = cfg.getReplicaId();
            String operationId = operationIds.remove(new ReplicationData(replicaId, repoId, event.getRefName()));
            if (operationId != null) {
                LOG.trace("Notify TF that operation {} [{}, {}, {}] was completed with status {}",
                        operationId, replicaId, repoId, event.getRefName(), status);
                completed(operationId, status, replicaId);
            } else {
                // With no tracked id, no completion is sent. Instead the connection state is
                // cleared and queued resets are retried.
                LOG.trace("Operation id not found for [{}, {}, {}]. Status: {}",
                        replicaId, repoId, event.getRefName(), status);
                cleanConnectionStateAndResetNotifications();
            }
        }
    }

    /**
     * Needs the operation id from an earlier URI-based start. Converting without a project name
     * yields only the replica id, which is all a completion report uses.
     */
    void completed(URIish uri, Optional<String> operationId, boolean result) {
        if (!operationId.isPresent()) {
            LOG.info("Cannot send replication completed notification without operationId, for the url: {}", uri);
            return;
        }
        Optional<ReplicationData> replicationDataOpt = pushUriToReplicationData.convert(uri);
        if (!replicationDataOpt.isPresent()) {
            LOG.error("Cannot obtain replication data from push url {}", uri);
            return;
        }
        completed(operationId.get(), result, replicationDataOpt.get().replicaId);
    }

    /**
     * Only replicas present in the config cache are reported. REQUESTED and SCHEDULED are sent
     * before the API call, and PROCESSING_STARTED and TASK_STARTED after it even if the call
     * failed. The payload is returned either way.
     */
    Optional<String> start(final String replicaId, final String repoId)
    {
        Optional<TeamForgeDestinationConfiguration> dstConfig = pushUriToReplicationData.configCache.get(replicaId);
        if (!dstConfig.isPresent()) {
            // replica is not managed - no need to report status
            return Optional.absent();
        }
        notifyPending(replicaId);
        final Response<String> result =
                privateApi.notifyReplicationStarted(replicaId, repoId);
        if(!result.payload().isPresent()){
            String msg = String.format("Sending replication start failed for [%s, %s]", replicaId, repoId);
            Response.logError(LOG, result, msg);
        }
        notifyStarted(replicaId);
        return result.payload();
    }

    /**
     * Compares replica and repo but not ref, so an "..all.." start matches tracked operations of
     * every ref on that pair. A null key never matches.
     */
    private boolean test(ReplicationData input, ReplicationData other) {
        return (input != null
                && input.replicaId.equals(other.replicaId)
                && input.repoId.equals(other.repoId));
    }

    private void completeStaleOperations(ReplicationData rData) {
        // Matches are first copied into a set, so entries are removed from the map only after the
        // stream over it has finished.
        Set<Map.Entry<ReplicationData, String>> entrySet =
                 operationIds.entrySet().stream()
                             .filter(entry ->  test(entry.getKey(), rData))
                             .collect(Collectors.toSet());
        for (Map.Entry<ReplicationData, String> entry : entrySet) {
            operationIds.remove(entry.getKey());
            LOG.trace("Notify TF that stale operation [{}, {}, {}] was successful",
                    rData.replicaId, rData.repoId, rData.ref);
            completed(entry.getValue(), SUCCESS, rData.replicaId);
        }
    }

    /**
     * A successful report to the API triggers a retry of queued resets. A successful replication
     * resets the replica's retry delay. The two finish states reach the notifier even when the
     * report failed.
     */
    private void completed(String operationId, boolean result, String replicaId) {
        if (notifyTfCompleted(operationId, result, replicaId)) {
            resetNotifications();
        }
        if (result) {
            delayHandlersCache.get(replicaId).resetDelay();
        }
        notifyCompleted(replicaId);
    }

    /**
     * Returns true only when the response carries no exception. A failure queues the replica for
     * reset unless the replica is reported missing.
     */
    private boolean notifyTfCompleted(String operationId,
                                      boolean result, String replicaId)
    {
        Response<Void> response =
                privateApi.notifyReplicationCompleted(replicaId, operationId, result);
        if (response.exception().isPresent()) {
            Response.logError(LOG, response,
                              String.format("Failed to notify TF that operation %s for %s completed wiht %b",
                                            operationId, replicaId, result));
            if (!response.exception().get().isReplicaMissing()) {
                replicasToReset.add(replicaId);
            }
            return false;
        }
        return true;
    }

    private void notifyPending(String replicaId)
    {
        notifier.notify(SERVICE_NAME, replicaId, DroppingSchedulerNotifier.State.REQUESTED);
        notifier.notify(SERVICE_NAME, replicaId, DroppingSchedulerNotifier.State.SCHEDULED);

    }

    private void notifyStarted(String replicaId)
    {
        notifier.notify(SERVICE_NAME,
                        replicaId, DroppingSchedulerNotifier.State.PROCESSING_STARTED);
        notifier.notify(SERVICE_NAME,
                        replicaId, DroppingSchedulerNotifier.State.TASK_STARTED);
    }

    private void notifyCompleted(String replicaId)
    {
        notifier.notify(SERVICE_NAME,
                        replicaId, DroppingSchedulerNotifier.State.TASK_FINISHED);
        notifier.notify(SERVICE_NAME,
                        replicaId, DroppingSchedulerNotifier.State.PROCESSING_FINISHED);
    }


    /**
     * Stops at the first reset that fails for a reason other than a missing replica; that replica
     * and any not yet visited stay queued. Example: with {a, b}, if a is visited first and resets
     * while b fails with another error, a is removed, b stays and false is returned.
     */
    private Optional<Boolean> resetNotifications()
    {
        if (replicasToReset.isEmpty()) {
            return Optional.absent();
        }
        for (String replicaId : replicasToReset) {
            Optional<ExceptionWrapper> exception = resetReplica(replicaId);
            if (exception.isPresent() && !exception.get().isReplicaMissing()) {
                return Optional.of(false); // will retry later
            } else {
                replicasToReset.remove(replicaId);
            }
        }
        return Optional.of(true);
    }

    /**
     * Returns the API's exception when the reset failed, otherwise absent.
     */
    private Optional<ExceptionWrapper> resetReplica(String replicaId)
    {
        Response<Void> notifyResult =
                privateApi.notifyReplicationReset(replicaId);
        if (notifyResult.exception().isPresent()) {
            Response.logError(LOG, notifyResult, "Replication status reset failed for replica {}", replicaId);
            return notifyResult.exception();
        }
        return Optional.absent();
    }

    /**
     * Key of operationIds; equality and hash use all three fields. URI conversion builds it with a
     * null ref and possibly a null repo, which Objects.equals and Objects.hash accept.
     */
    static class ReplicationData {
        final String repoId;
        final String replicaId;
        final String ref;

        private ReplicationData(final String replicaId, final String repoId, final String ref) {
            this.replicaId = replicaId;
            this.repoId = repoId;
            this.ref = ref;
        }

        @Override
        public int hashCode() {
            return Objects.hash(repoId, replicaId, ref);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ReplicationData) {
                ReplicationData o = (ReplicationData)obj;
                return (Objects.equals(        repoId,   o.repoId)
                        && Objects.equals(    replicaId,   o.replicaId)
                        && Objects.equals(          ref,   o.ref));
            }
            return false;
        }
    }

    @Singleton
    private static class PushUriToReplicationData {

        private final RepoNameCache repoNameCache;
        private final TeamForgeDestintationConfigurationCache configCache;

        @Inject
        PushUriToReplicationData(final RepoNameCache repoNameCache,
                                 final TeamForgeDestintationConfigurationCache configCache) {
            this.configCache = configCache;
            this.repoNameCache = repoNameCache;
        }

        Optional<ReplicationData> convert(URIish uri) {
            return convert(uri, null);
        }

        /**
         * The first configuration whose host name equals the URI host wins; the port is not
         * compared. The repo id is looked up by the exact project name, with no prefix stripping.
         * Returns absent if no host matches.
         */
        Optional<ReplicationData> convert(URIish uri, String projectName) {
            String hostName = uri.getHost();
            for (final TeamForgeDestinationConfiguration cfg : configCache.getAll()) {
                if (hostName.equals(cfg.getHostName())) {
                    String repoId = null;
                    if (projectName != null) {
                        repoId = repoNameCache.inverse().get(projectName);
                    }
                    return Optional.of(new ReplicationData(cfg.getReplicaId(), repoId, null));
                }
            }
            return Optional.absent();
        }
    }

    /**
     * Matches on the first push URI of a configuration. Example: host r1 with port 29418 gives
     * "r1:29418", which must equal the target exactly.
     */
    private static class IsForThisTarget implements Predicate<TeamForgeDestinationConfiguration>
    {
        private final String target;
        private final String repoName;

        private IsForThisTarget(String repoName, String target) {
            this.target = target;
            this.repoName = repoName;
        }
        @Override
        public boolean test(TeamForgeDestinationConfiguration cfg) {
            URIish pushUri = cfg.getRemoteConfig().getURIs().get(0);
            String name = pushUri.getHost() + ":" + pushUri.getPort();
            return name.equals(target) && cfg.containsProject(repoName);
        }
    }
}
