package com.galroto.ce.soap60.webservices.discussion;

import com.galroto.ce.soap60.webservices.cemain.AttachmentSoapDO;
import java.rmi.RemoteException;

/**
 * Stands in for the TeamForge SOAP SDK interface IDiscussionAppSoap: only the operations the plugins call.
 * Instances come from ClientSoapStubFactory.getSoapStub.
 */
public interface IDiscussionAppSoap {

    TopicSoapDO createTopic2(String sessionId, String forumId, String title, String message, AttachmentSoapDO[] attachments, String ccRecipients) throws RemoteException;

    PostSoapDO createPost2(String sessionId, String parentPostId, String title, String message, AttachmentSoapDO[] attachments, String ccRecipients) throws RemoteException;

    Forum2SoapList getForumList2(String sessionId, String projectId) throws RemoteException;

    PostSoapList getPostList(String sessionId, String topicId) throws RemoteException;

    ForumSoapList getForumList(String sessionId, String projectId) throws RemoteException;
}
