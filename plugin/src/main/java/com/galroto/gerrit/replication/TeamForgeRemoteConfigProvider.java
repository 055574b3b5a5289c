/*
 * Builds the JGit remote used to push to one replica: a single tf-repl push URL with the
 * repository-name placeholder, mirror mode on, the settings' push timeout, and two push refspecs
 * whose force flag follows the default force-update setting. The remote is named after the replica
 * host name.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;

import java.net.URISyntaxException;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;

public class TeamForgeRemoteConfigProvider {
  static final String REPO_NAME_PLACEHOLDER = "${name}";

  private static final String PUSH_URL_FORMAT = "tf-repl://gerrit@%s:%d/" +
      REPO_NAME_PLACEHOLDER + "/";

  RemoteConfig get(ReplicaDataSoapDO replica, ReplicationSettings settings)
      throws URISyntaxException {
    RemoteConfig remoteConfig = new RemoteConfig(new Config(),
        replica.getHostname());
    remoteConfig.addURI(getPushUrl(replica));
    remoteConfig.addPushRefSpec(createRefSpec(settings, "+refs/*:refs/*"));
    remoteConfig.addPushRefSpec(createRefSpec(settings, "..all.."));
    remoteConfig.setMirror(true);
    remoteConfig.setTimeout(settings.getPushTimeout());
    return remoteConfig;
  }

  private RefSpec createRefSpec(ReplicationSettings settings, String refspec) {
    // The force flag comes from settings for both refspecs, overriding any leading plus in the
    // spec string.
    return new RefSpec(refspec).setForceUpdate(
        settings.getDefaultForceUpdate());
  }

  private URIish getPushUrl(ReplicaDataSoapDO replica)
      throws URISyntaxException {
    return new URIish(String.format(PUSH_URL_FORMAT, replica.getHostname(), replica.getPort()));
  }
}
