/*
 * Exposes discussion operations of the remote TeamForge SOAP service as a singleton. Each public
 * method wraps one service call and a log-safe name in a RemoteCallable and hands it to the
 * inherited doRemoteCall. That method takes the remote-access lock, borrows a service from the
 * pool, passes the current session id and retries on session or connection faults. Results come
 * back as a Response, which is empty when the service returns null or reports a missing object,
 * and holds the exception for other failures.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.AttachmentSoapDO;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.ForumSoapList;
import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.ce.soap60.webservices.discussion.PostSoapDO;
import com.galroto.ce.soap60.webservices.discussion.PostSoapList;
import com.galroto.ce.soap60.webservices.discussion.TopicSoapDO;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

@Singleton
public class DiscussionSoap extends AbstractRemote<IDiscussionAppSoap> {

    /**
     * Construction goes through AbstractRemote, which runs the discussion app ensurer against the
     * pool and then fetches the first session id, so an AuthException aborts creation of this
     * singleton.
     */
    @Inject
    DiscussionSoap(
            DiscussionSoapPool discussSoap,
            DiscussionAppEnsurer appEnsurer,
            TeamForgeSessionIdProvider provider,
            RemoteAccessSynchronizer synchronizer,
            TeamForgeSoapApiMetrics metrics,
            @MaximumRemoteCallRetry int maxRetryCnt)  throws AuthException {
        super(discussSoap, provider, synchronizer, appEnsurer, metrics, maxRetryCnt);
    }

    public Response<TopicSoapDO> createTopic2(final String forumId,
                                              final String title,
                                              final String message,
                                              final AttachmentSoapDO[] attachments,
                                              final String ccRecipients) {
        return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, TopicSoapDO>() {

            @Override
            public TopicSoapDO call(IDiscussionAppSoap discussSoap,
                                    String sessionId) throws RemoteException {
              return discussSoap.createTopic2(sessionId, forumId, title, message, attachments,
                    ccRecipients);
            }

            @Override
            public String name() {
                // The name appears in log messages, so title, message and CC recipients are
                // replaced by placeholders and only the forum id and attachment count show. For
                // example, forum f1 with two attachments gives createTopic2(f1, *title-is-hidden*,
                // *message-is-hidden*, Attachments: 2, *cc-recipients-is-hidden*).
                return String.format(
                        "createTopic2(%s, *title-is-hidden*, *message-is-hidden*, Attachments: %d, *cc-recipients-is-hidden*)",
                        forumId, countAttachments(attachments));
            }
        });
    }

    public Response<PostSoapDO> createPost2(final String parentPostId,
                                            final String title,
                                            final String message,
                                            final AttachmentSoapDO[] attachments,
                                            final String ccRecipients) {
        return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, PostSoapDO>() {

            @Override
            public PostSoapDO call(IDiscussionAppSoap discussSoap,
                                       String sessionId) throws RemoteException {
                return discussSoap.createPost2(sessionId,
                        parentPostId, title, message, attachments, ccRecipients);
            }

            @Override
            public String name() {
                // Uses the same masking as createTopic2, keeping only parentPostId and the
                // attachment count.
                return String.format(
                        "createPost2(%s, *title-is-hidden*, *message-is-hidden*, Attachments: %d, *cc-recipients-is-hidden*)",
                        parentPostId, countAttachments(attachments));
            }
        });
    }

    public Response<Forum2SoapList> getForumList2(final String projectId) {
        return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, Forum2SoapList>() {

            @Override
            public Forum2SoapList call(IDiscussionAppSoap discussSoap,
                                       String sessionId) throws RemoteException {
                return discussSoap.getForumList2(sessionId, projectId);
            }

            @Override
            public String name() {
                return String.format(
                        "getForumList2(%s)", projectId);
            }
        });
    }

    public Response<PostSoapList> getPostList(final String topicId) {
        // An unknown topic id reported as NoSuchObjectFault or an invalid path yields an empty
        // Response rather than an error, so callers must check for absence as well as for an
        // exception.
        return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, PostSoapList>() {

            @Override
            public PostSoapList call(IDiscussionAppSoap discussSoap,
                                       String sessionId) throws RemoteException {
                return discussSoap.getPostList(sessionId, topicId);
            }

            @Override
            public String name() {
                return String.format(
                        "getPostList(%s)", topicId);
            }
        });
    }

    /**
     * Null attachments count as zero, so name() does not fail when a call is made without
     * attachments; an array of three gives 3.
     */
    private int countAttachments(AttachmentSoapDO[] attachments) {
        return attachments == null ? 0 :
                attachments.length;
    }

    /**
     * Connection check that the constructor passes to AbstractRemote. Its probe call lists forums
     * for the fixed project id proj1001, and its requireSession returns true.
     */
    private static class DiscussionAppEnsurer
            extends SoapAppConnectionEnsurer<IDiscussionAppSoap, ForumSoapList> {
        @Inject
        DiscussionAppEnsurer(SharedTeamForgeStatus sharedStatus,
                TeamForgeSessionIdProvider provider,
                RemoteAccessSynchronizer synchronizer,
                @ReconnectInterval long reconnectInterval) {
            super(
                sharedStatus,
                provider,
                synchronizer,
                reconnectInterval);
        }

        @Override
        public ForumSoapList call(IDiscussionAppSoap discussSoap,
                String sessionId) throws RemoteException {
            // The returned forum list is the probe result; name() below states the same call and
            // project id, so log lines show which check ran.
            return discussSoap.getForumList(sessionId, "proj1001");
        }

        @Override
        public String name() {
            return "Discussion app ensurer " +
                    "(uses getForumList(proj1001) call to ensure connection)";
        }

        @Override
        public boolean requireSession() {
            return true;
        }
    }
}
