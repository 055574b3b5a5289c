/*
 * Maps the projects refresh path to its servlet inside the sync server's servlet module.
 */
package com.galroto.gerrit.replication.slave.httpd;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.httpd.HttpdServletModule;

/**
 * Servlets of the sync server on a replica: the projects refresh the master and the replica's own
 * scheduler call.
 */
public class SlaveServletModule extends HttpdServletModule {
  @Override
  protected void bindServlets() {
    // The same path that SlaveProjectsRefreshHttpGetProvider calls.
    serve(RestApiUrls.getSlaveProjectsRefreshUrl()).with(SlaveProjectsRefreshServlet.class);
  }
}
