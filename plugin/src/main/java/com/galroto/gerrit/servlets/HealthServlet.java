/*
 * Reports health over GET by running AllChecks and mapping its result onto an HTTP reply. Two
 * query flags drive it: verbose selects a JSON body (the serialized HealthInfo) instead of a plain
 * OK/ERROR word, and thorough is passed to the checks. An unhealthy result gives status 503 and a
 * healthy one gives 200. When info logging is enabled, the elapsed time is logged along with the
 * full JSON of any failing result.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.health.AllChecks;
import com.galroto.gerrit.health.HealthInfo;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HealthServlet extends HttpServlet {

   /**
    * HttpServlet is Serializable, so a fixed version id is declared and the injected collaborators
    * are marked transient.
    */
   private static final long serialVersionUID = -7977137284961523885L;

   private static final Logger LOG = LoggerFactory.getLogger(HealthServlet.class);

   private static final String ERROR = "ERROR";
   private static final String OK = "OK";

   private static final String THOROUGH = "thorough";
   private static final String VERBOSE = "verbose";
   private static final String TRUE = Boolean.TRUE.toString();

   private transient AllChecks allChecks;
   private transient Gson gson;

   @Inject
   HealthServlet(AllChecks allChecks, Gson gson) {
      this.allChecks = allChecks;
      this.gson = gson;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      // The stopwatch is told whether info logging is on, because logStatus only reports its
      // elapsed time at that level.
      StopwatchUtil stopwatch = StopwatchUtil.start(LOG.isInfoEnabled());
      boolean verbose = getParameter(req, VERBOSE);
      boolean thorough = getParameter(req, THOROUGH);
      HealthInfo result = allChecks.getHealthInfo(verbose, thorough);
      boolean okResult = result.isHealthy();
      // Character encoding and content type are set before getWriter is called, because the
      // servlet API fixes the writer's charset at that moment.
      resp.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
      resp.setContentType(getContentType(verbose));
      resp.setStatus(getStatus(okResult));
      resp.getWriter().write(getResponse(result, verbose, okResult));
      logStatus(verbose, thorough, result, stopwatch);
   }

   private void logStatus(boolean verbose, boolean thorough, HealthInfo info, StopwatchUtil stopwatch) {
      if (LOG.isInfoEnabled()) {
         // A healthy result is logged as the word healthy; an unhealthy one is serialized again to
         // JSON so the log shows which checks failed.
         LOG.info(String.format("Health check (verbose %b, thorough %b) status %s returned in %s",
               verbose, thorough, info.isHealthy() ? "healthy" : buildJsonResponse(info), stopwatch.stop()));
      }
   }

   private String getContentType(boolean verbose) {
      return verbose ? "application/json" : "text/plain";
   }

   private int getStatus(boolean okResult) {
      return okResult ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE;
   }

   private String getResponse(HealthInfo healthInfo, boolean verbose, boolean okResult) {
      return verbose ? buildJsonResponse(healthInfo) : buildTextResponse(okResult);
   }

   private String buildTextResponse(boolean okResult) {
      return okResult ? OK : ERROR;
   }

   private String buildJsonResponse(HealthInfo healthInfo) {
      return gson.toJson(healthInfo);
   }

   /**
    * Only a value equal to "true", ignoring case, enables a flag: "?verbose=TRUE" gives true,
    * while "?verbose=1" or a missing parameter (null) gives false.
    */
   private boolean getParameter(HttpServletRequest req, String key) {
      String param = req.getParameter(key);
      return TRUE.equalsIgnoreCase(param);
   }
}
