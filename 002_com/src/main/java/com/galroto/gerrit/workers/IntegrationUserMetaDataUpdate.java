package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Metadata update attributed to the site admin user from SiteAdminUserProvider rather than the
 * calling user.
 */
public class IntegrationUserMetaDataUpdate extends MetaDataUpdate.User {
  
  @Inject
  IntegrationUserMetaDataUpdate(MetaDataUpdate.InternalFactory factory, 
                                  GitRepositoryManager mgr,
                                  @GerritPersonIdent PersonIdent serverIdent, 
                                  SiteAdminUserProvider identifiedUser) {
    super(factory, mgr, serverIdent, identifiedUser);
  }

}
