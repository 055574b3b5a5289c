// Stands in for Gerrit's replication plugin (not on Maven Central): the members the TeamForge
// replication code calls.
package com.googlesource.gerrit.plugins.replication;

import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.events.HeadUpdatedListener;
import com.google.gerrit.extensions.events.NewProjectCreatedListener;
import com.google.gerrit.extensions.events.ProjectDeletedListener;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import java.net.URISyntaxException;

import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands ref and HEAD updates to the destinations that replicate them. */
public class ReplicationQueue implements GitReferenceUpdatedListener,
    NewProjectCreatedListener, ProjectDeletedListener, HeadUpdatedListener {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationQueue.class);

  private final ReplicationConfig config;
  private final GerritSshApi gerritSshApi;
  private volatile boolean running;

  @Inject
  ReplicationQueue(ReplicationConfig config, GerritSshApi gerritSshApi) {
    this.config = config;
    this.gerritSshApi = gerritSshApi;
  }

  void start() {
    running = true;
  }

  void stop() {
    running = false;
  }

  @Override
  public void onGitReferenceUpdated(GitReferenceUpdatedListener.Event event) {
    if (!running) {
      return;
    }
    Project.NameKey project = new Project.NameKey(event.getProjectName());
    for (Destination d : config.getDestinations(ReplicationConfig.FilterType.ALL)) {
      if (d.wouldPushProject(project) && d.wouldPushRef(event.getRefName())) {
        for (URIish uri : d.getURIs(project)) {
          d.schedule(project, event.getRefName(), uri);
        }
      }
    }
  }

  /** Queues a push of the ref ({@code ..all..} for all refs) to every URL of the destination. */
  public void pushReference(Destination destination, Project.NameKey project, String ref) {
    for (URIish uri : destination.getURIs(project)) {
      destination.schedule(project, ref, uri);
    }
  }

  @Override
  public void onHeadUpdated(HeadUpdatedListener.Event event) {
    if (!running) {
      return;
    }
    Project.NameKey project = new Project.NameKey(event.getProjectName());
    for (Destination d : config.getDestinations(ReplicationConfig.FilterType.ALL)) {
      if (!d.wouldPushProject(project)) {
        continue;
      }
      for (String url : d.getConfig().getAdminUrls()) {
        try {
          gerritSshApi.updateHead(new URIish(url), project, event.getNewHeadName());
        } catch (URISyntaxException e) {
          LOG.error("Invalid admin URL {}", url, e);
        }
      }
    }
  }

  /** A new project is created on the remotes that ask for missing repositories to be created. */
  @Override
  public void onNewProjectCreated(NewProjectCreatedListener.Event event) {
    if (!running) {
      return;
    }
    Project.NameKey project = new Project.NameKey(event.getProjectName());
    for (Destination d : config.getDestinations(ReplicationConfig.FilterType.ALL)) {
      if (d.getConfig().createMissingRepos() && d.wouldPushProject(project)) {
        d.createProject(project, event.getHeadName());
      }
    }
  }

  /** No destination here deletes projects on the remote. */
  @Override
  public void onProjectDeleted(ProjectDeletedListener.Event event) {
    // For each destination with replicateProjectDeletions on, this stub only logs a warning and
    // never deletes anything, while the plugin deletes the project on that destination's remotes;
    // it also runs whether or not start has been called.
    for (Destination d : config.getDestinations(ReplicationConfig.FilterType.ALL)) {
      if (d.getConfig().replicateProjectDeletions()) {
        LOG.warn("Deleting {} on {} is not supported", event.getProjectName(),
            d.getConfig().getRemoteConfig().getName());
      }
    }
  }
}
