/*
 * Lists and permanently deletes backup refs under refs/delete/ and refs/rewrite/ by running
 * RewriteControl inside the caller's scope through RestRequestManager. getRewritesForUser asks
 * RewriteControl.fill for the backup refs and the delete/resurrect flags. It turns each ref into a
 * Rewrite with getRewrite, which resolves the old and new commits through GitCallHandler, then
 * sorts and pages the result. permanentlyDelete checks the prefix and looks up the ref before
 * handing a ProjectResource to RewriteControl.delete. getUtcDateString turns the 14-digit stamp in
 * ref names into a UTC string.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.Person;
import com.galroto.gerrit.repository.browser.model.Rewrite;
import com.galroto.gerrit.repository.browser.model.Rewrites;
import com.galroto.gerrit.rest.BackupRef;
import com.galroto.gerrit.rest.DeleteRewrite;
import com.galroto.gerrit.rest.RewriteControl;
import com.galroto.gerrit.rest.RewriteResource;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RewritesHandler {

  private final RestRequestManager manager;

  private final ProjectControl.GenericFactory projectControlFactory;

  /**
   * Groups are kind, 14-digit stamp, name, optional 40-char new commit id, and the trailing
   * segment. For "refs/rewrite/20200101120000-master-<40 hex>-alice" they give group 2
   * "20200101120000", group 3 "master", group 4 the id and group 5 "alice".
   */
  private static final Pattern BRANCH_NAME_SPLITTER =
      Pattern.compile("^refs/(delete|rewrite)/(\\d{14})-(.*)-([a-z0-9]{40})?-(.*)$");

  private static final Logger LOG = LoggerFactory.getLogger(RewritesHandler.class);

  @Inject
  RewritesHandler(RestRequestManager manager, ProjectControl.GenericFactory projectControlFactory) {
    this.manager = manager;
    this.projectControlFactory = projectControlFactory;
  }

  public Rewrites getRewritesForUser(CurrentUser user, String baseUrl, final String repository,
      GitCallHandler gitHandler, Integer limit, Integer start) throws Exception {
    // The repository is resolved before any permission lookup, so an exception here ends the
    // request early.
    gitHandler.getRepository(baseUrl, repository);

    final RewriteControl rewriteControl = manager.getScopedInstance(RewriteControl.class);
    // fill reads the user from an injected provider, so it is invoked through callInScope for this
    // user rather than called directly.
    RewriteResource input = manager.callInScope(user, new Callable<RewriteResource>() {
      @Override
      public RewriteResource call() throws Exception {
        return rewriteControl.fill(repository);
      }
    });

    List<Rewrite> rewriteList = new ArrayList<>();
    // getRewrite returns null when the old commit cannot be loaded, and such refs are left out of
    // the list.
    for (BackupRef backupRef : input.getBackupRefs()) {
      Rewrite rewrite = getRewrite(baseUrl, repository, backupRef, gitHandler);
      if (rewrite != null) {
        rewriteList.add(rewrite);
      }
    }
    Collections.sort(rewriteList);

    // A null or negative start means 0, and a null limit becomes -1, meaning "no limit".
    int startNumber = start == null || start < 0 ? 0 : start.intValue();
    int rewriteLimit = limit == null ? -1 : limit.intValue();

    List<Rewrite> limitedRewrites;
    if (startNumber == 0 && rewriteLimit < 0) {
      limitedRewrites = rewriteList;
    } else {
      // With 10 rewrites, start 8 and limit 5, 8+5=13 exceeds 10, so toIndex is 10 and the page
      // holds items 8–9. With start 12, Math.min gives subList(10,10), an empty page instead of an
      // exception.
      int toIndex =
          rewriteLimit < 0 || startNumber + rewriteLimit > rewriteList.size() ? rewriteList.size()
              : startNumber + rewriteLimit;
      limitedRewrites = rewriteList.subList(Math.min(startNumber, toIndex), toIndex);
    }
    Rewrites rewrites = new Rewrites(input.getCanDelete(), input.getCanResurrect(), limitedRewrites);
    // This counts the items after the page. With 10 rewrites, start 2 and limit 3, 3 < 8, so the
    // count is 10-3-2=5. When start is past the end the left side is not smaller, so no count is
    // set.
    if (limitedRewrites.size() < rewriteList.size() - startNumber) {
      rewrites.setNotIncludedCount(rewriteList.size() - limitedRewrites.size() - startNumber);
    }
    return rewrites;
  }

  public void permanentlyDelete(CurrentUser user, String baseUrl, final String repository, String backupRef,
      GitCallHandler gitHandler) throws Exception {
    // The same prefix rule is checked in RewriteControl.delete; here it becomes an AppException
    // with status 400 before the repository is touched.
    if (!(backupRef.startsWith("refs/delete/") || backupRef.startsWith("refs/rewrite/"))) {
      throw new AppException(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "InvalidRewriteRef",
          "Can only delete refs from refs/rewrite/ and refs/delete/",
          null, null);
    }
    gitHandler.getRef(baseUrl, repository, backupRef);

    final RewriteControl rewriteControl = manager.getScopedInstance(RewriteControl.class);
    manager.callInScope(user, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // This runs inside the scope so that the ProjectControl, and the validators in delete, see
        // the requesting user.
        ProjectControl projectControl = projectControlFactory.controlFor(
            new Project.NameKey(repository), user);

        DeleteRewrite.Input input = new DeleteRewrite.Input(backupRef);
        com.google.gerrit.server.project.ProjectResource projectResource =
            new com.google.gerrit.server.project.ProjectResource(projectControl);
        rewriteControl.delete(projectResource, input);
        return null;
      }
    });
  }

  /**
   * The result is null only when the old commit lookup fails. A new commit that cannot be loaded
   * is replaced by a placeholder instead.
   */
  private Rewrite getRewrite(String baseUrl, String repository,
      BackupRef backupRef, GitCallHandler gitHandler) {
    Rewrite rewrite = new Rewrite();
    rewrite.setReference(backupRef.ref);
    if (backupRef.ref != null) {
      Matcher m = BRANCH_NAME_SPLITTER.matcher(backupRef.ref);
      // This pattern always has 5 groups, so the groupCount test passes whenever matches() does. A
      // stamp that cannot be parsed is logged and leaves the date unset.
      if (m.matches() && m.groupCount() > 1) {
        String date = m.group(2);
        try {
          rewrite.setDate(getUtcDateString(date));
        } catch (ParseException e) {
          LOG.error(e.getMessage());
        }
      }
      if (backupRef.ref.startsWith("refs/delete/")) {
        // refName is the name segment that RewriteControl already XML-escaped.
        rewrite.setShortName(backupRef.refName);
        rewrite.setType("delete");

      } else if (backupRef.ref.startsWith("refs/rewrite/")) {
        rewrite.setShortName(backupRef.refName);
        rewrite.setType("rewrite");

        if (m.matches() && m.groupCount() > 3) {
          String newRev = m.group(4);
          try {
            rewrite.setNewCommit(gitHandler.getCommitBySha(baseUrl, repository, newRev, true));
          } catch (Exception e) {
            Commit commit = new Commit();
            commit.setSha(newRev);
            commit.setIsMissing(Boolean.TRUE);

            Person committer = new Person();
            committer.setUsername(backupRef.ref.substring(backupRef.ref.lastIndexOf("-") + 1));
            committer.setName(committer.getUsername());
            committer.setDate(rewrite.getDate());
            commit.setCommitter(committer);
            rewrite.setNewCommit(commit);
            LOG.error(e.getMessage());
          }
        }
      }
    }
    // This is the fallback type for refs outside both prefixes.
    if (rewrite.getType() == null) {
      rewrite.setType("unknown");
    }

    // Unlike the new commit, a failed old-commit lookup drops the whole rewrite.
    if (backupRef.oldRev != null) {
      try {
        rewrite.setOldCommit(gitHandler.getCommitBySha(baseUrl, repository, backupRef.oldRev, true));
      } catch (Exception e) {
        LOG.error(e.getMessage());
        return null;
      }
    }
    return rewrite;
  }


  public static String getUtcDateString(String timestamp) throws ParseException {
    // The shared static SimpleDateFormat is not thread-safe, so parsing is serialised on it. The
    // stamp is read in the JVM default time zone and rendered in UTC using Utilities.fmt, with a
    // literal "Z" appended.
    synchronized (dateFormat) {
      Date parsedDate = dateFormat.parse(timestamp);
      DateTime dateTime = new DateTime(parsedDate.getTime(), DateTimeZone.UTC);
      return dateTime.toString(Utilities.fmt) + "Z";
    }
  }

  /**
   * kk reads the hour field as 1–24.
   */
  private final static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
}
