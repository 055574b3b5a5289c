/*
 * Wraps calls to the GalroTo main SOAP service for users, groups, projects, permissions, linked
 * applications and logins. Each public method builds an anonymous RemoteCallable and hands it to
 * the inherited doRemoteCall. That callable's call() receives a service stub and a session id. The
 * base class is set up by the constructor with the stub pool, session id provider, synchronizer,
 * ensurer, metrics and retry limit. Project linked apps also use a separate file storage pool,
 * which uploads an icon before the app is created. The two credential checks open a session for
 * the user and close it again before returning.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapDO;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper over the GalroTo main SOAP service. Every public call goes through
 * doRemoteCall and returns a Response whose payload is absent when the remote call did not produce
 * a value. The string from each callable's name() is only a label for that call.
 */
@Singleton
public class UserSoap extends AbstractRemote<IGalroToSoap> {

  /**
   * Kinds of site-wide linked application. getTfType gives the short string sent to the server as
   * the application type; for example, IFRAME sends "iframe".
   */
  public enum SiteWideAppType {
    SAME_WINDOW("same"),
    NEW_WINDOW("new"),
    IFRAME("iframe");

    private final String tfType;

    SiteWideAppType(String tfType) {
      this.tfType = tfType;
    }

    public String getTfType() {
      return tfType;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(UserSoap.class);

  /**
   * Fixed record for the code search viewer account, which getUserData serves without any remote
   * call. The static block fills it once at class load, and it is wrapped once in the response
   * below, so every such caller receives the same two objects.
   */
  private final static UserSoapDO CODE_SEARCH_USER_DATA = new UserSoapDO();
  private final static Response<UserSoapDO> CODE_SEARCH_USER_DATA_RESPONSE =
      new Response<>(Optional.of(CODE_SEARCH_USER_DATA));

  static {
    CODE_SEARCH_USER_DATA.setUsername("scmviewer");
    CODE_SEARCH_USER_DATA.setStatus("Active");
    CODE_SEARCH_USER_DATA.setEmail("scmviewer@localhost");
    CODE_SEARCH_USER_DATA.setFullName("Code Search");
  }

  /**
   * Separate pool of file storage stubs, used only by createProjectLinkedApp to upload icons; each
   * stub acquired there is given back in a finally block.
   */
  private final SimpleFileStorageSoapPool simpleFileStorageSoapPool;

  @Inject
  UserSoap(
      UserSoapPool soap,
      UserAppEnsurer ensurer,
      TeamForgeSessionIdProvider provider,
      RemoteAccessSynchronizer synchronizer,
      SimpleFileStorageSoapPool simpleFileStorageSoapPool,
      TeamForgeSoapApiMetrics metrics,
      @MaximumRemoteCallRetry int maxRetryCount)
      throws AuthException {
    // The base class receives the main-service stub pool, the session provider, the synchronizer,
    // this class's ensurer, the metrics and the retry limit from MaximumRemoteCallRetry.
    super(soap, provider, synchronizer, ensurer, metrics, maxRetryCount);
    this.simpleFileStorageSoapPool = simpleFileStorageSoapPool;
  }

  /**
   * Connection probe for the main service: its call() asks for the API version, a request that
   * takes no session id, and requireSession returns false to match.
   */
  private static class UserAppEnsurer extends SoapAppConnectionEnsurer<IGalroToSoap, String> {

    @Inject
    UserAppEnsurer(
        SharedTeamForgeStatus sharedStatus,
        TeamForgeSessionIdProvider provider,
        RemoteAccessSynchronizer synchronizer,
        @ReconnectInterval long reconnectInterval) {
      super(sharedStatus, provider, synchronizer, reconnectInterval);
    }

    @Override
    public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
      return soap.getApiVersion();
    }

    @Override
    public String name() {
      return "GalroTo SOAP ensurer (uses getApiVersion() to ensure connection)";
    }

    @Override
    public boolean requireSession() {
      return false;
    }
  }

  public Response<LinkedApplicationSoapList> listSiteWideLinkedApps() {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, LinkedApplicationSoapList>() {

          @Override
          public String name() {
            return "listSiteWideLinkedApps()";
          }

          @Override
          public LinkedApplicationSoapList call(IGalroToSoap soap, String sessionId)
              throws RemoteException {
            return soap.listSiteWideLinkedApps(sessionId);
          }
        });
  }

  /**
   * The appType's short string is used both in the label and in the request, so a log line shows
   * exactly the type value the server received.
   */
  public Response<String> createSiteWideLinkedApp(
      final String appName,
      final String url,
      final SiteWideAppType appType,
      final boolean ssoEnabled) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, String>() {
          @Override
          public String name() {
            return String.format(
                "createSiteWideLinkedApp(%s, %s, %s, %b)",
                appName, url, appType.getTfType(), ssoEnabled);
          }

          @Override
          public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.createSiteWideLinkedApp(sessionId, appName, url, appType.getTfType(), ssoEnabled);
          }
        });
  }

  /**
   * Reads one linked app by id through getLinkedApplicationData; the returned object has the type
   * that updateSiteWideLinkedApp takes.
   */
  public Response<LinkedApplicationSoapDO> getSiteWideLinkedApp(final String appId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, LinkedApplicationSoapDO>() {
          @Override
          public String name() {
            return String.format("getSiteWideLinkedApp(%s)", appId);
          }

          @Override
          public LinkedApplicationSoapDO call(IGalroToSoap soap, String sessionId)
              throws RemoteException {
            return soap.getLinkedApplicationData(sessionId, appId);
          }
        });
  }

  /**
   * Sends the whole object back through setLinkedApplicationData. The label reads title, URL, type
   * and single sign-on from it, so it shows the object's current values rather than an id.
   */
  public Response<Void> updateSiteWideLinkedApp(
      final LinkedApplicationSoapDO linkedApplicationSoapDO) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, Void>() {
          @Override
          public String name() {
            return String.format(
                "setLinkedApplicationData(%s, %s, %s, %b)",
                linkedApplicationSoapDO.getTitle(),
                linkedApplicationSoapDO.getApplicationUrl(),
                linkedApplicationSoapDO.getApplicationType(),
                linkedApplicationSoapDO.getSingleSignonEnabled());
          }

          @Override
          public Void call(IGalroToSoap soap, String sessionId) throws RemoteException {
            soap.setLinkedApplicationData(sessionId, linkedApplicationSoapDO, null, null, null);
            return null;
          }
        });
  }

  /**
   * Reaches the same remote deleteLinkedApp operation as deleteProjectLinkedApp; the two methods
   * differ only by their own names.
   */
  public Response<Void> deleteSiteWideLinkedApp(final String linkedAppId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, Void>() {
          @Override
          public String name() {
            return String.format("deleteLinkedApp(%s)", linkedAppId);
          }

          @Override
          public Void call(IGalroToSoap soap, String sessionId) throws RemoteException {
            soap.deleteLinkedApp(sessionId, linkedAppId);
            return null;
          }
        });
  }

  /**
   * Uploads the icon bytes through the file storage service first, then creates the app with the
   * resulting key. An icon failure does not fail the call, because the app is still created with a
   * null key. Only a RemoteException from the final createProjectLinkedApp request leaves call()
   * and reaches doRemoteCall.
   */
  public Response<String> createProjectLinkedApp(
      final String projectId,
      final String appName,
      final String url,
      final byte[] image,
      final String iconFileName,
      final String iconMimeType,
      final boolean singleSignon) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, String>() {
          @Override
          public String name() {
            // The label shows the icon size instead of its bytes; a 2048-byte image appears as
            // [image: 2048].
            return String.format(
                "createProjectLinkedApp(%s, %s, %s, [image: %d], %s, %s, %b)",
                projectId, appName, url, image.length, iconFileName, iconMimeType, singleSignon);
          }

          @Override
          public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
            ISimpleFileStorageAppSoap sfsAppSoap = null;
            String iconKey = null;
            // upload the icon
            try {
              // The three upload steps must run in this order. startFileUpload returns the key
              // that write and endFileUpload both use, and the same key is later handed to
              // createProjectLinkedApp.
              sfsAppSoap = simpleFileStorageSoapPool.acquire();
              iconKey = sfsAppSoap.startFileUpload(sessionId);
              sfsAppSoap.write(sessionId, iconKey, image);
              sfsAppSoap.endFileUpload(sessionId, iconKey);
              LOG.debug("Icon {} uploaded successfully. Size: {}", iconKey, image.length);
            } catch (AbstractSoapPool.PoolAcquireException e) {
              // If no stub could be acquired, iconKey was never set and stays null, and sfsAppSoap
              // also stays null, so the finally block has nothing to give back.
              LOG.warn("Failed to aquire SimpleFileStorageAppSoap.", e);
            } catch (RemoteException e) {
              // write or endFileUpload can fail after startFileUpload already returned a key.
              // Resetting it below keeps createProjectLinkedApp from receiving a key whose upload
              // did not finish.
              LOG.warn("Failed to upload icon.", e);
              LOG.debug("Icon data: {}", new String(image, StandardCharsets.UTF_8));
              iconKey = null; // continue without an icon
            } finally {
              // Once a stub was acquired, it goes back to the pool on every path, including after
              // a failed upload.
              if (sfsAppSoap != null) {
                simpleFileStorageSoapPool.giveBack(sfsAppSoap);
              }
            }

            // create the app
            return soap.createProjectLinkedApp(
                sessionId,
                projectId,
                appName,
                url,
                iconKey,
                iconFileName,
                iconMimeType,
                singleSignon);
          }
        });
  }

  public Response<Void> deleteProjectLinkedApp(final String linkedAppId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, Void>() {

          @Override
          public String name() {
            return String.format("deleteLinkedApp(%s)", linkedAppId);
          }

          @Override
          public Void call(IGalroToSoap service, String sessionId) throws RemoteException {
            service.deleteLinkedApp(sessionId, linkedAppId);
            return null;
          }
        });
  }

  public Response<LinkedApplicationSoapList> listProjectLinkedApps(final String projectId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, LinkedApplicationSoapList>() {
          @Override
          public String name() {
            return String.format("listProjectLinkedApps(%s)", projectId);
          }

          @Override
          public LinkedApplicationSoapList call(IGalroToSoap soap, String sessionId)
              throws RemoteException {
            return soap.listProjectLinkedApps(sessionId, projectId);
          }
        });
  }

  /**
   * Makes the same remote request as the ensurer, but through doRemoteCall, so the caller gets the
   * Response wrapper.
   */
  public Response<String> getApiVersion() {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, String>() {

          @Override
          public String name() {
            return "getApiVersion()";
          }

          @Override
          public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getApiVersion();
          }
        });
  }

  /**
   * Checks a username and password by logging in as that user. It returns true only when the
   * payload is present and holds a non-empty session id. The label hides the password, and the
   * service session id passed to call() goes unused, because login takes only the user's
   * credentials.
   */
  public boolean checkCredentials(final String username, final String password) {
    Response<String> userSessionId = null;

    try {
      userSessionId =
          doRemoteCall(
              new RemoteCallable<IGalroToSoap, String>() {
                @Override
                public String name() {
                  return String.format("checkCredentials(%s, *password-is-hidden*)", username);
                }

                @Override
                public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
                  return soap.login(username, password);
                }
              });
      if (userSessionId.payload().isPresent()) {
        String value = userSessionId.payload().get();
        return !Strings.isNullOrEmpty(value);
      } else {
        return false;
      }
    } finally {
      // Logoff is attempted whenever doRemoteCall returned a Response, on the true and the false
      // path alike, and logoffClientUser itself skips the remote request when the payload is
      // absent. If doRemoteCall throws, userSessionId is still null and no logoff is tried.
      if(userSessionId != null) {
        logoffClientUser(username, userSessionId);
      }
    }
  }

  /**
   * The fixed code search viewer name is answered from the static record without contacting the
   * server. Every other name, including null, goes through getUserData on the service.
   */
  public Response<UserSoapDO> getUserData(final String username) {
    // very special case for Code Search viewer
    if (CODE_SEARCH_USER_DATA.getUsername().equals(username)) {
      return CODE_SEARCH_USER_DATA_RESPONSE;
    }
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, UserSoapDO>() {

          @Override
          public String name() {
            return String.format("getUserData(%s)", username);
          }

          @Override
          public UserSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getUserData(sessionId, username);
          }
        });
  }

  public Response<UserSoapDO> getUserByEmail(final String email) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, UserSoapDO>() {

          @Override
          public String name() {
            return String.format("getUserByEmail(%s)", email);
          }

          @Override
          public UserSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getUserByEmail(sessionId, email);
          }
        });
  }

  public Response<UserGroupSoapList> getUserGroupListForUser(final String username) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, UserGroupSoapList>() {

          @Override
          public String name() {
            return String.format("getUserGroupListForUser(%s)", username);
          }

          @Override
          public UserGroupSoapList call(IGalroToSoap soap, String sessionId)
              throws RemoteException {
            return soap.getUserGroupListForUser(sessionId, username);
          }
        });
  }

  public Response<ProjectGroupSoapList> listProjectGroups() {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, ProjectGroupSoapList>() {

          @Override
          public String name() {
            return "listProjectGroups()";
          }

          @Override
          public ProjectGroupSoapList call(IGalroToSoap soap, String sessionId)
              throws RemoteException {
            return soap.listProjectGroups(sessionId);
          }
        });
  }

  public Response<ProjectSoapDO> getProjectData(final String projectId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, ProjectSoapDO>() {

          @Override
          public String name() {
            return String.format("getProjectData(%s)", projectId);
          }

          @Override
          public ProjectSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getProjectData(sessionId, projectId);
          }
        });
  }

  public Response<Integer> getProjectAccessLevel(final String projectId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, Integer>() {

          @Override
          public String name() {
            return String.format("getProjectAccessLevel(%s)", projectId);
          }

          @Override
          public Integer call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getProjectAccessLevel(sessionId, projectId);
          }
        });
  }

  public Response<UserGroupSoapDO> getUserGroupData(final String groupId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, UserGroupSoapDO>() {

          @Override
          public String name() {
            return String.format("getUserGroupData(%s)", groupId);
          }

          @Override
          public UserGroupSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getUserGroupData(sessionId, groupId);
          }
        });
  }

  public Response<UserGroupSoapList> getUserGroupList() {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, UserGroupSoapList>() {

          @Override
          public String name() {
            return String.format("getUserGroupList()");
          }

          @Override
          public UserGroupSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getUserGroupList(sessionId);
          }
        });
  }

  /**
   * Checks an SSO token by opening a session for the user and closing it at once. The result is
   * true only when the remote call yields Boolean.TRUE. An absent payload or a false result gives
   * false, and BooleanUtils.isTrue also maps null to false.
   */
  public boolean loginWithToken(final String username, final String ssoToken) {
    Response<Boolean> result =
        doRemoteCall(
            new RemoteCallable<IGalroToSoap, Boolean>() {

              @Override
              public String name() {
                return String.format("loginWithToken(%s, *token-is-hidden*)", username);
              }

              @Override
              public Boolean call(IGalroToSoap soap, String sessionId) throws RemoteException {
                String newSessionId = soap.loginWithToken(username, ssoToken);
                // A null or empty session id means no session was opened, so there is nothing to
                // log off and the answer is false.
                if (Strings.isNullOrEmpty(newSessionId)) {
                  return false;
                }
                // A failed logoff is only logged: the login itself already succeeded, so the
                // method still returns true.
                try {
                  soap.logoff(username, newSessionId);
                } catch (RemoteException e) {
                  LOG.warn("Failed to log off token session for {}.", username, e);
                }
                return true;
              }
            });
    if (result.payload().isPresent()) {
      return BooleanUtils.isTrue(result.payload().get());
    } else {
      return false;
    }
  }

  /**
   * The label records only the username. The two flags go straight through to the service
   * unchanged.
   */
  public Response<ProjectSoapList> getProjectListForUser(final String username,
                                                         final boolean fetchHierarchyPath,
                                                         final boolean includeGroupMembership) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, ProjectSoapList>() {

          @Override
          public String name() {
            return String.format("getProjectListForUser(%s)", username);
          }

          @Override
          public ProjectSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getProjectListForUser(sessionId, username, fetchHierarchyPath, includeGroupMembership);
          }
        });
  }

  /**
   * The label is the bare method name with no argument, as it is for getProjectByPath and
   * createProject, so these log lines do not show which item was requested.
   */
  public Response<ProjectSoapList> getProjectList(final boolean fetchHerarchyPath) {
    return doRemoteCall(
            new RemoteCallable<IGalroToSoap, ProjectSoapList> () {

              @Override
              public String name() {
                return "getProjectList";
              }

              @Override
              public ProjectSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectList(sessionId, fetchHerarchyPath);
              }
            });
  }

  public Response<ProjectSoapDO> getProjectByPath(final String projectPath) {
    return doRemoteCall(
            new RemoteCallable<IGalroToSoap, ProjectSoapDO>() {

              @Override
              public String name() {
                return "getProjectByPath";
              }

              @Override
              public ProjectSoapDO call(
                      IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectByPath(sessionId, projectPath);
              }
            });
  }

  public Response<ProjectSoapDO> createProject(
          final String name, final String title, final String description) {
    return doRemoteCall(
            new RemoteCallable<IGalroToSoap, ProjectSoapDO>() {

              @Override
              public String name() {
                return "createProject";
              }

              @Override
              public ProjectSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.createProject(sessionId, name, title, description);
              }
            });
  }

  /**
   * All four arguments go both into the request and into the label, so a logged check can be
   * matched to its inputs. The payload is the service's Boolean exactly as returned.
   */
  public Response<Boolean> hasGeneralPermission(final String username,
                                                final String projectId,
                                                final String operationString,
                                                final String objectId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, Boolean>() {
          @Override
          public Boolean call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.hasGeneralPermission(sessionId, username, projectId, operationString, objectId);
          }

          @Override
          public String name() {
            return String.format("hasGeneralPermission(%s, %s, %s, %s)",
                username, projectId, operationString, objectId);
          }
        }
    );
  }

  public Response<Boolean> hasPermission(final String username,
                                         final String projectId,
                                         final String operationString,
                                         final String objectId) {
    return doRemoteCall(
        new RemoteCallable<IGalroToSoap, Boolean>() {
          @Override
          public Boolean call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.hasPermission(sessionId, username, projectId, operationString, objectId);
          }

          @Override
          public String name() {
            return String.format("hasPermission(%s, %s, %s, %s)",
                username, projectId, operationString, objectId);
          }
        }
    );
  }

  /**
   * Takes no argument: the only input is the session id that call() receives.
   */
  public Response<String> getUserSessionBySoapId() {
    return doRemoteCall(
            new RemoteCallable<IGalroToSoap, String>() {
              @Override
              public String name() {
                return "getUserSessionBySoapId()";
              }

              @Override
              public String call(IGalroToSoap service, String sessionId) throws RemoteException {
                return service.getUserSessionBySoapId(sessionId);
              }
            }
    );
  }

  /**
   * Logs off a user session obtained in checkCredentials. It runs through doRemoteCall like any
   * other request, but ignores the service session id and passes the user's own id taken from the
   * response. The Response this call returns is discarded.
   */
  private void logoffClientUser(final String username, final Response<String> userSessionId) {
    doRemoteCall(new RemoteCallable<IGalroToSoap, Void>() {
      @Override
      public String name() {
        return String.format("logoff(%s, %s)", username, userSessionId);
      }

      @Override
      public Void call(IGalroToSoap soap, String sessionId) throws RemoteException {
        if (userSessionId.payload().isPresent()) {
          soap.logoff(username, userSessionId.payload().get());
        }
        return null;
      }
    });
  }
}
