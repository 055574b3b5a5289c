/*
 * Opens project metadata updates and builds committer identities on behalf of the site admin
 * returned by SiteAdminUserProvider, not the calling user.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;

import java.io.IOException;

import org.eclipse.jgit.lib.PersonIdent;

public class IntegrationUserMetaDataUpdate {
  // Stock 2.14's MetaDataUpdate.User cannot be subclassed (package-private constructor): it is
  // used with the site admin passed explicitly.
  private final MetaDataUpdate.User factory;
  private final PersonIdent serverIdent;
  private final SiteAdminUserProvider identifiedUser;

  @Inject
  IntegrationUserMetaDataUpdate(MetaDataUpdate.User factory,
                                  @GerritPersonIdent PersonIdent serverIdent, 
                                  SiteAdminUserProvider identifiedUser) {
    this.factory = factory;
    this.serverIdent = serverIdent;
    this.identifiedUser = identifiedUser;
  }

  /**
   * The admin is fetched from the provider on each call, and the update is attributed to whoever
   * it returns at that moment.
   */
  public MetaDataUpdate create(Project.NameKey name) throws IOException {
    return factory.create(name, identifiedUser.get());
  }

  /**
   * The identity belongs to the admin, but its timestamp and time zone come from the server's
   * PersonIdent.
   */
  public PersonIdent getUserPersonIdent() {
    return identifiedUser.get().newCommitterIdent(serverIdent.getWhen(), serverIdent.getTimeZone());
  }
}
