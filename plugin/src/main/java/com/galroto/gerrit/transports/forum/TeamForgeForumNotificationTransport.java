/*
 * Delivers notification events for one forum to a TeamForge discussion. process() reads the
 * project's cached forum settings and, if this forum is configured there, takes one of two paths.
 * Push events go to a multimail Python task on a dispatcher, with this transport as its callback.
 * History-protection events are composed directly and passed to send(). send() truncates the body,
 * then either posts a reply under parentPostId or opens a new topic, so that field is the state
 * shared across sends. A forum reported missing on topic creation is stripped from the project
 * configuration, acting as the site administrator user.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.PostSoapDO;
import com.galroto.ce.soap60.webservices.discussion.PostSoapList;
import com.galroto.ce.soap60.webservices.discussion.PostSoapRow;
import com.galroto.ce.soap60.webservices.discussion.TopicSoapDO;
import com.galroto.gerrit.NotificationEvent;
import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.annotations.NotificationMaxSize;
import com.galroto.gerrit.config.Predicates;
import com.galroto.gerrit.config.ProjectForumNotificationConfig;
import com.galroto.gerrit.events.HistoryProtectionNotificationEvent;
import com.galroto.gerrit.events.PushNotificationEvent;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.galroto.gerrit.rest.NotificationConfigManager;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.template.MessageComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailComposer;
import com.galroto.gerrit.transports.forum.gitmultimail.MultiMailPythonTask;
import com.galroto.gerrit.transports.forum.gitmultimail.PythonDispatcher;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of transport which posts notifications to a
 * TeamForge forum. The first message creates a topic; later messages are
 * posted as replies to the first post of that topic, whose ID is remembered.
 * If the forum is missing when a topic is created, the
 * corresponding configuration is removed too.
 */
public class TeamForgeForumNotificationTransport implements NotificationTransport,
    MultiMailPythonTask.Callback {
  private static final Logger LOG =
      LoggerFactory.getLogger(TeamForgeForumNotificationTransport.class);

  private final String forumId;
  /**
   * This limit is compared against msg.length() in send().
   */
  private final int maxMessageSize;
  /**
   * Built once from maxMessageSize; %n inserts two platform line separators before the notice.
   */
  private final String msgTruncatedMessage;
  private final DiscussionSoap discussionSoap;
  private final PythonDispatcher interpreterThreadPool;
  private final HistoryGuardEmailComposer emailTransformer;
  private final SiteAdminUserProvider siteAdminUserProvider;
  private final NotificationConfigManager notificationConfigManager;
  private final ProjectForumNotificationConfig.Cache configCache;
  private final MultiMailPythonTask.Factory multiMailPythonTaskFactory;

  /**
   * Null until a topic is created and its first post is found, and again once that post is found
   * missing; while null, every send creates a
   * new topic.
   */
  private String parentPostId;

  /**
   * Assisted-injection factory: Guice supplies every constructor argument except the forum ID.
   */
  public interface Factory {
    TeamForgeForumNotificationTransport create(String forumId);
  }

  @Inject
  TeamForgeForumNotificationTransport(DiscussionSoap discussionSoap,
      PythonDispatcher interpreterThreadPool,
      HistoryGuardEmailComposer emailTransformer,
      SiteAdminUserProvider siteAdminUserProvider,
      @NotificationMaxSize int maxMessageSize,
      NotificationConfigManager notificationConfigManager,
      MultiMailPythonTask.Factory multiMailPythonTaskFactory,
      @Assisted String forumId,
      ProjectForumNotificationConfig.Cache configCache) {
    this.multiMailPythonTaskFactory = multiMailPythonTaskFactory;
    this.forumId = forumId;
    this.discussionSoap = discussionSoap;
    this.maxMessageSize = maxMessageSize;
    this.emailTransformer = emailTransformer;
    this.siteAdminUserProvider = siteAdminUserProvider;
    this.interpreterThreadPool = interpreterThreadPool;
    this.notificationConfigManager = notificationConfigManager;
    this.configCache = configCache;
    this.msgTruncatedMessage =
        String.format("%n%nMessage exceeds size limit (%d bytes), the content was truncated.",
            maxMessageSize);
  }

  @Override
  public void process(NotificationEvent event) {
    Project.NameKey projectKey = new Project.NameKey(event.getProject());
    ProjectForumNotificationConfig notificationConfig = this.configCache.get(projectKey);
    Optional<TeamForgeNotifyConfig.Config> forumConfig =
        notificationConfig.getConfigs().stream().filter(Predicates.forumConfig(forumId))
            .findAny();
    // No matching config means this forum is not enabled for the event's project, so the event is
    // dropped.
    if (!forumConfig.isPresent()) {
      return;
    }
    if (event instanceof PushNotificationEvent) {
      processPushEvent((PushNotificationEvent) event, forumConfig.get());
    } else if (event instanceof HistoryProtectionNotificationEvent) {
      processHistoryProtectionEvent((HistoryProtectionNotificationEvent) event, forumConfig.get());
    }
  }

  /**
   * Callback entry point: trims and XML-escapes the subject and body before sending. If either is
   * empty afterwards, the problem is logged, nothing is posted, and true is returned, the same
   * value an ordinary send returns.
   */
  @Override
  public boolean call(String project, String subject, String msg) {
    msg = XmlUtil.escape(msg.trim());
    subject = XmlUtil.escape(subject.trim());
    if (subject.isEmpty() || msg.isEmpty()) {
      LOG.error("Empty subject or message!");
      return true;
    }
    return send(project, subject, msg);
  }

  private void processHistoryProtectionEvent(HistoryProtectionNotificationEvent event,
      TeamForgeNotifyConfig.Config forumConfig) {
    // Skipped unless history protection is switched on for this forum's config.
    if (!forumConfig.isHistoryProtection()) {
      return;
    }
    String project = event.getProject();
    com.google.common.base.Optional<MessageComposer.Message> emailData =
        emailTransformer.compose(event.getEmailData());
    if (emailData.isPresent()) {
      send(
          project,
          emailData.get().subject, emailData.get().content);
    } else {
      LOG.info(
          "Notification data {} was formatted to empty body - notification will not be sent to the forum {}",
          event, forumId);
    }
  }

  private void processPushEvent(PushNotificationEvent event, TeamForgeNotifyConfig.Config forumConfig) {
    // Meta ref updates are gated by isProjectConfig and all other refs by isRefUpdates. For
    // example, a branch push with isRefUpdates false dispatches nothing.
    boolean metaUpdate = event.isMetaRef();
    if ((metaUpdate && forumConfig.isProjectConfig())
        || (!metaUpdate && forumConfig.isRefUpdates())) {
      MultiMailPythonTask task = multiMailPythonTaskFactory.create(event, this);
      interpreterThreadPool.dispatch(task);
    }
  }

  /**
   * Truncation example: with maxMessageSize 1000, a 1500-character body keeps its first 1000
   * characters plus the notice, so the final text exceeds the limit by the notice's length.
   * Returns false only when the reply target or the forum was reported missing.
   */
  private boolean send(String project, String subject, String msg) {
    if (msg.length() > maxMessageSize) {
      msg = msg.substring(0, maxMessageSize) + msgTruncatedMessage;
    }

    // Once a topic's first post is known, every later message becomes a reply to it, so one topic
    // collects everything this transport sends.
    if (parentPostId != null) {
      return createPost(subject, msg);
    } else {
      return createTopic(project, subject, msg);
    }
  }

  /**
   * If the parent post is missing, the field is cleared and false is returned. This message is not
   * re-sent, but the next send() starts a new topic. Any other outcome, including errors, counts
   * as success.
   */
  private boolean createPost(String subject, String msg) {
    Response<PostSoapDO> response = discussionSoap.createPost2(parentPostId, subject, msg, null, null);
    if (response.isMissing()) {
      parentPostId = null;
      return false;
    }
    return true;
  }

  @SuppressWarnings({ "restriction", "unchecked" })
  private boolean createTopic(String project, String subject, String msg) {
    Response<?> resp = discussionSoap.createTopic2(forumId, subject, msg, null, null);
    if (resp.payload().isPresent()) {
      TopicSoapDO topic = (TopicSoapDO) resp.payload().get();
      // The new topic's first post (row 0 of its post list) becomes the reply target. If the list
      // is absent or empty, parentPostId stays null and the next send opens yet another topic.
      Response<PostSoapList> postList = discussionSoap.getPostList(topic.getId());
      if(postList.payload().isPresent() && postList.payload().get().getDataRows().length > 0) {
        PostSoapRow postSoapRow = postList.payload().get().getDataRows()[0];
        parentPostId = postSoapRow.getId();
      }
    } else if (resp.isMissing()) {
      removeFromConfiguration(project);
      return false;
    } else if (resp.exception().isPresent()) {
      ExceptionWrapper wrapper = (ExceptionWrapper) resp.exception().get();
      String logMsg = String.format(
              "Failed send notification to TeamForge Discussion (%s) about refs update in project",
              forumId);
      LOG.error(logMsg, wrapper.get());
    }

    return true;
  }

  /**
   * Applies a configuration change as the site admin user, passing the same log text along. The
   * change keeps every config except those whose ID equals forumId.
   */
  private void removeFromConfiguration(String project) {
    String msg =
        String
            .format(
                "Forum %s was removed in TeamForge. Also removing it from Gerrit project %s configuration",
                forumId, project);
    LOG.info(msg);
    notificationConfigManager.performModification(siteAdminUserProvider.get(), project, msg,
        new NotificationConfigManager.ModifyAction() {
          @Override
          public Collection<TeamForgeNotifyConfig.Config> doAction(Collection<TeamForgeNotifyConfig.Config> curr,
              TeamForgeNotifyConfig.Config input) {
            // The remaining configs are collected into a Set, so their original order is not kept.
            return curr.stream().filter(c -> !forumId.equals(c.getId()))
                .collect(Collectors.toSet());
          }
        });
  }

  /**
   * Transports of the same forum are equal, so a push reported twice for a forum is mailed once.
   */
  @Override
  public boolean equals(Object obj) {
    // Only forumId is compared, and hashCode uses the same field, keeping the two consistent for
    // hash-based collections.
    return obj instanceof TeamForgeForumNotificationTransport
        && forumId.equals(((TeamForgeForumNotificationTransport) obj).forumId);
  }

  @Override
  public int hashCode() {
    return forumId.hashCode();
  }
}
