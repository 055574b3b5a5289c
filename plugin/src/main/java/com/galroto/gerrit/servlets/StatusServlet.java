/*
 * Reports the state of all sync and refresh jobs on GET, reading nine injected stats objects. A
 * "json" query parameter selects a JSON dump of them wrapped in AllStats. Otherwise a plain-text
 * summary is produced, with one line per job covering whether it is running, whether it is queued
 * and its total request count. The repo and role lines also count a running or queued full sync as
 * their own activity. The produced text is logged at debug level after being written.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.stats.AllStats;
import com.galroto.gerrit.stats.ExternalSystemRefreshStats;
import com.galroto.gerrit.stats.FullSyncStats;
import com.galroto.gerrit.stats.ProjectRefreshStats;
import com.galroto.gerrit.stats.ReplicationStats;
import com.galroto.gerrit.stats.RepoRefreshStats;
import com.galroto.gerrit.stats.RoleRefreshStats;
import com.galroto.gerrit.stats.SshKeysRefreshStats;
import com.galroto.gerrit.stats.TeamRefreshStats;
import com.galroto.gerrit.stats.UserRefreshStats;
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
public class StatusServlet extends HttpServlet {

   /**
    * HttpServlet is Serializable, so a version id is fixed and every injected dependency is
    * transient.
    */
   private final static long serialVersionUID = -899802706339831088L;
   private static final Logger LOG = LoggerFactory.getLogger(StatusServlet.class);

   private transient Gson gson;

   /**
    * Each stats object supplies a request count, an in-progress flag and a scheduled flag; both
    * output formats read them on each request, so replies reflect live values.
    */
   private transient FullSyncStats fullSyncStats;
   private transient RepoRefreshStats repoRefreshStats;
   private transient RoleRefreshStats roleRefreshStats;
   private transient UserRefreshStats userRefreshStats;
   private transient ProjectRefreshStats projectRefreshStats;
   private transient SshKeysRefreshStats sshKeysRefreshStats;
   private transient TeamRefreshStats teamRefreshStats;
   private transient ReplicationStats replicationStats;
   private transient ExternalSystemRefreshStats systemRefreshStats;

   /**
    * All collaborators are injected once; the servlet keeps no state of its own between requests.
    */
   @Inject
   StatusServlet(FullSyncStats fullSyncStats,
                 RepoRefreshStats repoRefreshStats,
                 RoleRefreshStats roleRefreshStats,
                 UserRefreshStats userRefreshStats,
                 ProjectRefreshStats projectRefreshStats,
                 SshKeysRefreshStats sshKeysRefreshStats,
                 TeamRefreshStats teamRefreshStats,
                 ReplicationStats replicationStats,
                 ExternalSystemRefreshStats systemRefreshStats,
                 Gson gson) {
      this.fullSyncStats = fullSyncStats;
      this.repoRefreshStats = repoRefreshStats;
      this.roleRefreshStats = roleRefreshStats;
      this.userRefreshStats = userRefreshStats;
      this.projectRefreshStats = projectRefreshStats;
      this.sshKeysRefreshStats = sshKeysRefreshStats;
      this.teamRefreshStats = teamRefreshStats;
      this.replicationStats = replicationStats;
      this.systemRefreshStats = systemRefreshStats;
      this.gson = gson;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      String status;
      String contentType;
      // Only the presence of the key matters, so "?json", "?json=" and "?json=false" all select
      // JSON output.
      if (req.getParameterMap().containsKey("json")) {
         // AllStats receives the raw stats objects, so the JSON shows whatever Gson serializes
         // from them, without the full-sync folding that the text form applies.
         status = gson.toJson(new AllStats(fullSyncStats,
               repoRefreshStats,
               roleRefreshStats,
               userRefreshStats,
               projectRefreshStats,
               sshKeysRefreshStats,
               teamRefreshStats,
               replicationStats,
               systemRefreshStats));
         contentType = "application/json; charset=UTF-8";
      } else {
         status = buildTextOutput();
         contentType = "text/plain; charset=UTF-8";
      }
      // The body is encoded explicitly as UTF-8 bytes, matching the charset named in both content
      // types.
      resp.getOutputStream().write(status.getBytes(StandardCharsets.UTF_8));
      resp.setContentType(contentType);
      // The same string sent to the client is logged, so debug logs show exactly what each caller
      // received.
      currentState(status);
   }

   /**
    * Reads every flag and counter into locals first, then formats them in a fixed order, starting
    * with a "Status: alive" header.
    */
   private String buildTextOutput() {
      long fullSyncRequestsNo = fullSyncStats.getRequestsNo();
      boolean fullSyncRunning = fullSyncStats.getProcessingInProgress();
      boolean fullSyncScheduled = fullSyncStats.isScheduled();
      long repoRefreshRequestsNo = repoRefreshStats.getRequestsNo();
      boolean repoRefreshRunning = repoRefreshStats.getProcessingInProgress();
      boolean repoRefreshScheduled = repoRefreshStats.isScheduled();
      long roleRefreshRequestsNo = roleRefreshStats.getRequestsNo();
      boolean roleRefreshRunning = roleRefreshStats.getProcessingInProgress();
      boolean roleRefreshScheduled = roleRefreshStats.isScheduled();
      long userRefreshRequestsNo = userRefreshStats.getRequestsNo();
      boolean userRefreshRunning = userRefreshStats.getProcessingInProgress();
      boolean userRefreshScheduled = userRefreshStats.isScheduled();
      long projectRefreshRequestsNo = projectRefreshStats.getRequestsNo();
      boolean projectRefreshRunning = projectRefreshStats.getProcessingInProgress();
      boolean projectRefreshScheduled = projectRefreshStats.isScheduled();
      long sshKeysRefreshRequestsNo = sshKeysRefreshStats.getRequestsNo();
      boolean sshKeysRefreshRunning = sshKeysRefreshStats.getProcessingInProgress();
      boolean sshKeysRefreshScheduled = sshKeysRefreshStats.isScheduled();
      long teamRefreshRequestsNo = teamRefreshStats.getRequestsNo();
      boolean teamRefreshRunning = teamRefreshStats.getProcessingInProgress();
      boolean teamRefreshScheduled = teamRefreshStats.isScheduled();
      long replicationRequestsNo = replicationStats.getRequestsNo();
      boolean replicationsRunning = replicationStats.getProcessingInProgress();
      boolean replicationsScheduled = replicationStats.isScheduled();
      long systemRefreshRequestsNo = systemRefreshStats.getRequestsNo();
      boolean systemRefreshRunning = systemRefreshStats.getProcessingInProgress();
      boolean systemRefreshScheduled = systemRefreshStats.isScheduled();

      // Each template takes two yes/no words and a long count; %n ends the line with the platform
      // separator, while the header line uses a literal newline.
      String fullSyncStatus = "Full sync status - in progress: %s, queued: %s, total requests no: %d%n";
      String repoSyncStatus = "Repos refresh status - in progress: %s, queued: %s, total requests no: %d%n";
      String roleSyncStatus = "Role refresh status - in progress: %s, queued: %s, total requests no: %d%n";
      String userSyncStatus = "User refresh status - in progress: %s, queued: %s, total requests no: %d%n";
      String projectSyncStatus = "Project refresh status - in progress: %s, queued: %s, total requests no: %d%n";
      String sshKeysSyncStatus = "SSH keys refresh status - in progress: %s, queued: %s, total requests no: %d%n";
      String teamSyncStatus = "Team refresh status - in progress: %s, queued: %s, total requests no: %d%n";
      String replicationSyncStatus = "Replication status - in progress: %s, queued: %s, total requests no: %d%n";
      String systemSyncStatus = "System refresh status - in progress: %s, queued: %s, total requests no: %d%n";

      // The repo and role lines OR the full-sync flags into their own. If a full sync is running
      // and no repo refresh is, the repo line still reads "in progress: yes", but its request
      // count stays that of the repo refresh stats alone. The user, project, SSH key, team,
      // replication and system lines use only their own flags.
      return new StringBuilder("Status: alive").append('\n')

            .append(String.format(fullSyncStatus,
                  translate(fullSyncRunning),
                  translate(fullSyncScheduled),
                  fullSyncRequestsNo))

            .append(String.format(repoSyncStatus,
                  translate(fullSyncRunning || repoRefreshRunning),
                  translate(fullSyncScheduled || repoRefreshScheduled),
                  repoRefreshRequestsNo))

            .append(String.format(roleSyncStatus,
                  translate(fullSyncRunning || roleRefreshRunning),
                  translate(fullSyncScheduled || roleRefreshScheduled),
                  roleRefreshRequestsNo))

            .append(String.format(userSyncStatus,
                  translate(userRefreshRunning),
                  translate(userRefreshScheduled),
                  userRefreshRequestsNo))

            .append(String.format(projectSyncStatus,
                  translate(projectRefreshRunning),
                  translate(projectRefreshScheduled),
                  projectRefreshRequestsNo))

            .append(String.format(sshKeysSyncStatus,
                  translate(sshKeysRefreshRunning),
                  translate(sshKeysRefreshScheduled),
                  sshKeysRefreshRequestsNo))

            .append(String.format(teamSyncStatus,
                  translate(teamRefreshRunning),
                  translate(teamRefreshScheduled),
                  teamRefreshRequestsNo))

            .append(String.format(replicationSyncStatus,
                  translate(replicationsRunning),
                  translate(replicationsScheduled),
                  replicationRequestsNo))

            .append(String.format(systemSyncStatus,
                  translate(systemRefreshRunning),
                  translate(systemRefreshScheduled),
                  systemRefreshRequestsNo))

            .toString();
   }

   /**
    * Renders flags as "yes" or "no" for the text report.
    */
   private String translate(boolean toTranslate) {
      return toTranslate ? "yes" : "no";
   }

   /**
    * Logged at debug level only, so the full status text does not appear at normal log levels.
    */
   private void currentState(String status) {
      LOG.debug(status);
   }

}
