// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.common.collect.ImmutableList;
import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.extensions.client.ProjectState;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.PluginUser;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupBackends;
import com.google.gerrit.server.account.GroupIncludeCache;
import com.google.gerrit.server.account.ListGroupMembership;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.WorkQueue;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Injector;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.errors.NoRemoteRepositoryException;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;

/**
 * One remote site: pushes the refs it is given with JGit, on its own thread pool, after the
 * configured delay. Pushes to the same URL that are still waiting are merged into one.
 */
public class Destination {
  /** Stands for all refs of a project. */
  static final String ALL_REFS = "..all..";

  private final DestinationConfiguration config;
  private final GitRepositoryManager repoManager;
  private final ReplicationStateListener stateLog;
  private final DynamicItem<EventDispatcher> eventDispatcher;
  private final CredentialsFactory credentialsFactory;
  private final GerritSshApi gerritSshApi;
  private final ProjectControl.GenericFactory projectControlFactory;
  private final com.google.gerrit.server.project.ProjectCache projectCache;
  private final CurrentUser remoteUser;
  private final Map<URIish, PushOne> pending = new HashMap<>();
  private ScheduledExecutorService pool;

  protected Destination(Injector injector,
      DestinationConfiguration config,
      RemoteSiteUser.Factory replicationUserFactory,
      PluginUser pluginUser,
      GitRepositoryManager repoManager,
      GroupBackend groupBackend,
      ReplicationStateListener stateLog,
      GroupIncludeCache groupIncludeCache,
      DynamicItem<EventDispatcher> eventDispatcher) {
    this.config = config;
    this.repoManager = repoManager;
    this.stateLog = stateLog;
    this.eventDispatcher = eventDispatcher;
    this.credentialsFactory = injector.getInstance(CredentialsFactory.class);
    this.gerritSshApi = injector.getInstance(GerritSshApi.class);
    this.projectControlFactory = injector.getInstance(ProjectControl.GenericFactory.class);
    this.projectCache = injector.getInstance(com.google.gerrit.server.project.ProjectCache.class);

    ImmutableList<String> authGroups = config.getAuthGroupNames();
    if (authGroups.isEmpty()) {
      remoteUser = pluginUser;
    } else {
      List<AccountGroup.UUID> uuids = new ArrayList<>();
      for (String name : authGroups) {
        GroupReference g = GroupBackends.findExactSuggestion(groupBackend, name);
        if (g != null) {
          uuids.add(g.getUUID());
        } else {
          stateLog.warn("Group \"" + name + "\" not found, not in the auth groups of "
              + config.getRemoteConfig().getName());
        }
      }
      remoteUser = replicationUserFactory.create(new ListGroupMembership(uuids));
    }
  }

  public synchronized void start(WorkQueue workQueue) {
    pool = workQueue.createQueue(config.getPoolThreads(),
        "ReplicateTo-" + config.getRemoteConfig().getName());
  }

  /** Stops the pool; returns how many waiting pushes were dropped. */
  public synchronized int shutdown() {
    int dropped;
    synchronized (pending) {
      dropped = pending.size();
      pending.clear();
    }
    if (pool != null) {
      pool.shutdownNow();
      pool = null;
    }
    return dropped;
  }

  DestinationConfiguration getConfig() {
    return config;
  }

  boolean wouldPushProject(Project.NameKey project) {
    ImmutableList<String> projects = config.getProjects();
    if (!projects.isEmpty() && !matchesAny(projects, project.get())) {
      return false;
    }
    com.google.gerrit.server.project.ProjectState state = projectCache.get(project);
    if (state == null) {
      return false;
    }
    if (!config.replicateHiddenProjects()
        && state.getProject().getState() == ProjectState.HIDDEN) {
      return false;
    }
    return isVisible(project, null);
  }

  private static boolean matchesAny(List<String> patterns, String name) {
    for (String p : patterns) {
      if (p.startsWith("^") ? name.matches(p)
          : p.endsWith("*") ? name.startsWith(p.substring(0, p.length() - 1))
          : p.equals(name)) {
        return true;
      }
    }
    return false;
  }

  boolean wouldPushRef(String ref) {
    if (!config.replicatePermissions() && RefNames.REFS_CONFIG.equals(ref)) {
      return false;
    }
    return ALL_REFS.equals(ref) || pushSpec(ref) != null;
  }

  /** The push refspec whose source matches the ref, or null. */
  private RefSpec pushSpec(String ref) {
    for (RefSpec s : config.getRemoteConfig().getPushRefSpecs()) {
      if (s.matchSource(ref)) {
        return s;
      }
    }
    return null;
  }

  /** Whether the remote's user may see the project, or the ref when one is given. */
  private boolean isVisible(Project.NameKey project, String ref) {
    if (remoteUser instanceof PluginUser) {
      return true;
    }
    try {
      ProjectControl pc = projectControlFactory.controlFor(project, remoteUser);
      return ref == null ? pc.isVisible() : pc.controlForRef(ref).isVisible();
    } catch (NoSuchProjectException | IOException e) {
      return false;
    }
  }

  /** The push URLs of the project, with {@code ${name}} filled in. */
  List<URIish> getURIs(Project.NameKey project) {
    String name = project.get();
    String style = config.getRemoteNameStyle();
    // Only "dash" and "basenameOnly" change the name in this stub; any other style, "underscore"
    // included, keeps the slashes, unlike Gerrit's replication plugin, which turns each slash into
    // an underscore for "underscore".
    if ("dash".equals(style)) {
      name = name.replace('/', '-');
    } else if ("basenameOnly".equals(style)) {
      name = name.substring(name.lastIndexOf('/') + 1);
    }
    List<URIish> uris = new ArrayList<>();
    for (URIish uri : config.getRemoteConfig().getURIs()) {
      try {
        uris.add(new URIish(uri.toString().replace("${name}", name)));
      } catch (URISyntaxException e) {
        stateLog.error("Invalid push URL " + uri + " for " + project.get(), e);
      }
    }
    return uris;
  }

  /** Creates the project through each admin URL, HEAD on the given branch; true when one did. */
  boolean createProject(Project.NameKey project, String head) {
    boolean created = false;
    for (String url : config.getAdminUrls()) {
      try {
        created |= gerritSshApi.createProject(new URIish(url), project, head);
      } catch (URISyntaxException e) {
        stateLog.error("Invalid admin URL " + url, e);
      }
    }
    return created;
  }

  /** Queues a push of the ref (or {@code ..all..}) of the project to the URL. */
  void schedule(Project.NameKey project, String ref, URIish uri) {
    synchronized (pending) {
      ScheduledExecutorService p = pool;
      if (p == null) {
        stateLog.warn("Replication to " + uri + " is not started; " + ref + " not queued");
        return;
      }
      PushOne push = pending.get(uri);
      if (push == null) {
        push = new PushOne(project, uri);
        pending.put(uri, push);
        p.schedule(push, config.getDelay(), TimeUnit.SECONDS);
      }
      push.refs.add(ref);
    }
    postEvent(new ReplicationScheduledEvent(project.get(), ref, targetNode(uri)));
  }

  private static String targetNode(URIish uri) {
    return uri.getHost() + ":" + uri.getPort();
  }

  private void postEvent(RefReplicatedEvent e) {
    eventDispatcher.get().postEvent(e.getProjectNameKey(), e);
  }

  private void postEvent(ReplicationScheduledEvent e) {
    eventDispatcher.get().postEvent(e.getProjectNameKey(), e);
  }

  /** A waiting push of some refs of one project to one URL. */
  private class PushOne implements Runnable {
    private final Project.NameKey project;
    private final URIish uri;
    private final Set<String> refs = new LinkedHashSet<>();

    PushOne(Project.NameKey project, URIish uri) {
      this.project = project;
      this.uri = uri;
    }

    @Override
    public void run() {
      Set<String> toPush;
      synchronized (pending) {
        pending.remove(uri);
        toPush = new LinkedHashSet<>(refs);
      }
      try {
        try {
          push(toPush);
        } catch (NoRemoteRepositoryException e) {
          // Where the destination asks for it, the repository is created there and pushed to.
          if (!config.createMissingRepos() || !createMissing()) {
            throw e;
          }
          push(toPush);
        }
      } catch (NoRemoteRepositoryException e) {
        stateLog.error("Repository " + project.get() + " missing on " + uri, e);
        failed(toPush);
      } catch (TransportException e) {
        // Read once: a destination may lengthen its delay on every read.
        int delay = config.getRetryDelay();
        stateLog.warn("Cannot push to " + uri + ", retrying in " + delay
            + " minutes: " + e.getMessage());
        retry(toPush, delay);
      } catch (IOException | RuntimeException e) {
        stateLog.error("Cannot replicate " + project.get() + " to " + uri, e);
        failed(toPush);
      }
    }

    private boolean createMissing() throws IOException {
      try (Repository git = repoManager.openRepository(project)) {
        return createProject(project, git.getFullBranch());
      }
    }

    private void retry(Set<String> toPush, int delay) {
      synchronized (pending) {
        ScheduledExecutorService p = pool;
        if (p == null) {
          return;
        }
        PushOne push = pending.get(uri);
        if (push == null) {
          push = new PushOne(project, uri);
          pending.put(uri, push);
          p.schedule(push, delay, TimeUnit.MINUTES);
        }
        push.refs.addAll(toPush);
      }
    }

    private void failed(Set<String> toPush) {
      for (String ref : toPush) {
        postEvent(new RefReplicatedEvent(project.get(), ref, targetNode(uri),
            ReplicationState.RefPushResult.FAILED));
      }
    }

    private void push(Set<String> toPush) throws IOException {
      try (Repository git = repoManager.openRepository(project);
          Transport tn = Transport.open(git, uri)) {
        RemoteConfig remote = config.getRemoteConfig();
        tn.applyConfig(remote);
        tn.setCredentialsProvider(credentialsFactory.create(remote.getName()));

        boolean all = toPush.contains(ALL_REFS);
        Map<String, Ref> local = git.getRefDatabase().getRefs(RefDatabase.ALL);
        Set<String> refs = new LinkedHashSet<>(all ? local.keySet() : toPush);
        refs.remove(ALL_REFS);
        if (all && remote.isMirror()) {
          refs.addAll(remoteOnly(tn, local));
        }

        // remote update -> the local ref it was asked for
        Map<RemoteRefUpdate, String> updates = new LinkedHashMap<>();
        for (String ref : refs) {
          RefSpec spec = pushSpec(ref);
          if (spec == null || !wouldPushRef(ref) || !isVisible(project, ref)) {
            continue;
          }
          String dst = spec.expandFromSource(ref).getDestination();
          // A ref gone here is deleted there.
          String src = local.containsKey(ref) ? ref : null;
          updates.put(new RemoteRefUpdate(git, src, dst, spec.isForceUpdate(), null, null), ref);
        }

        boolean allOk = true;
        if (!updates.isEmpty()) {
          PushResult res = tn.push(NullProgressMonitor.INSTANCE, updates.keySet());
          for (RemoteRefUpdate u : res.getRemoteUpdates()) {
            boolean ok = u.getStatus() == RemoteRefUpdate.Status.OK
                || u.getStatus() == RemoteRefUpdate.Status.UP_TO_DATE
                || u.getStatus() == RemoteRefUpdate.Status.NON_EXISTING;
            if (!ok) {
              allOk = false;
              stateLog.warn("Failed to replicate " + u.getRemoteName() + " of " + project.get()
                  + " to " + uri + ": " + u.getStatus() + " " + u.getMessage());
            }
            String ref = updates.get(u);
            if (!all && ref != null) {
              postEvent(new RefReplicatedEvent(project.get(), ref, targetNode(uri),
                  ok ? ReplicationState.RefPushResult.SUCCEEDED
                      : ReplicationState.RefPushResult.FAILED));
            }
          }
        }
        for (String ref : toPush) {
          if (!updates.containsValue(ref) && !ALL_REFS.equals(ref)) {
            postEvent(new RefReplicatedEvent(project.get(), ref, targetNode(uri),
                ReplicationState.RefPushResult.NOT_ATTEMPTED));
          }
        }
        if (all) {
          postEvent(new RefReplicatedEvent(project.get(), ALL_REFS, targetNode(uri),
              allOk ? ReplicationState.RefPushResult.SUCCEEDED
                  : ReplicationState.RefPushResult.FAILED));
        }
      }
    }

    /** Refs the remote has that this repository lacks, named as they are here. */
    private Set<String> remoteOnly(Transport tn, Map<String, Ref> local)
        throws NotSupportedException, TransportException {
      Set<String> gone = new LinkedHashSet<>();
      try (FetchConnection fc = tn.openFetch()) {
        for (Ref r : fc.getRefs()) {
          for (RefSpec s : config.getRemoteConfig().getPushRefSpecs()) {
            if (s.matchDestination(r.getName())) {
              String src = s.expandFromDestination(r.getName()).getSource();
              if (!local.containsKey(src)) {
                gone.add(src);
              }
              break;
            }
          }
        }
      }
      return gone;
    }
  }
}
