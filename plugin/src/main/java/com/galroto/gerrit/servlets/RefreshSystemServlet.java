/*
 * On every GET, enqueues a refresh of the external system whose id was injected under
 * @TeamForgeExternalSystemId. The request path and parameters are ignored, so every call queues
 * the same id after printResponse has run.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.services.ExternalSystemRefresher;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class RefreshSystemServlet extends AbstractSyncHttpServlet {

   /**
    * The nested scheduler type is resolved through the provider on each request rather than held
    * as an instance.
    */
   private final Provider<ExternalSystemRefresher.RefreshExternalSystemScheduler> scheduler;
   private final String exsy;

   @Inject
   RefreshSystemServlet(Provider<ExternalSystemRefresher.RefreshExternalSystemScheduler> scheduler,
                        @TeamForgeExternalSystemId String exsy) {
      this.scheduler = scheduler;
      // Fixed at construction, so changing which system is refreshed requires a different binding.
      this.exsy = exsy;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      printResponse(resp);
      scheduler.get().enqueue(exsy);
   }
}
