/*
 * Adapts one push event into a git-multimail run and routes its results back. The constructor
 * derives the ref, revisions, user, bare repository directory and generated config path, and packs
 * them into MultiMailParams for the dispatcher. After the script runs, processOutput splits its
 * text output into mails at delimiter lines, extracts each subject and body, and passes them to
 * the callback with the project name. It stops at the first mail the callback rejects. Two tasks
 * with the same refs, user and callback compare equal.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.events.PushNotificationEvent;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Config;

public class MultiMailPythonTask implements PythonDispatcher.PythonTask {

  /**
   * Binds Factory so Guice supplies the server config, site paths and config provider while
   * callers pass only the event and callback.
   */
  public static class Module extends FactoryModule {

    @Override
    protected void configure() {
      factory(Factory.class);
    }
  }

  public interface Callback {

    /**
     * Returning false stops delivery of the remaining mails from the same output.
     */
    boolean call(String project,
        String subject,
        String message);
  }

  public interface Factory {
    MultiMailPythonTask create(PushNotificationEvent event,
        Callback callback);
  }

  private static final String SUBJECT_HEADER = "Subject: ";
  private static final String MIME_HEADER_VERSION = "MIME-Version:";
  /**
   * Includes the trailing newline, so the body starts on the line after this header.
   */
  private static final String AUTO_GENERATED_HEADER = "Auto-Submitted: auto-generated\n";

  /**
   * MULTILINE lets ^ and $ match a line holding only the delimiter; split drops those lines from
   * the pieces.
   */
  private static final Pattern SPLITTER = Pattern.compile(
          "^" + MultiMailParams.MAIL_DELIMITER + "$", Pattern.MULTILINE);

  private final String project;
  private final Callback callback;
  private final MultiMailParams params;


  @Inject
  MultiMailPythonTask(@GerritServerConfig Config config, SitePaths site,
      FakeRepoConfigProvider fakeRepoConfigProvider,
      @Assisted PushNotificationEvent event,
      @Assisted Callback callback) {
    this.callback = callback;
    this.project = event.getProject();
    // site.resolve places a relative basePath under the site directory; with basePath "git" and
    // project "foo" the repository is <site>/git/foo.git.
    final String basePath = config.getString("gerrit", null, "basePath");
    final String user = event.getUser();
    final String ref = getRefName(event);
    final String project = event.getProject();
    final String revOld = event.getCommand().oldRev;
    final String revNew = event.getCommand().newRev;
    final String repoDir = new File(site.resolve(basePath).toFile(), project + ".git").toString();

    this.params = MultiMailParams.builder().setRef(ref)
      .setNewRef(revNew)
      .setOldRef(revOld)
      .setUser(user)
      .setRepositoryDir(repoDir)
      .setRepositoryConfigPath(fakeRepoConfigProvider.get().getAbsolutePath())
      .build();
  }

  @Override
  public MultiMailParams getParams() {
    return params;
  }

  @Override
  public void processOutput(String output) {
    final String[] mails = SPLITTER.split(output);
    for(String mail : mails) {
      // Pieces without a Subject header, such as text before the first delimiter, are skipped.
      int subjectStart = mail.indexOf(SUBJECT_HEADER);
      if(subjectStart >= 0) {
        int subjectEnd = mail.indexOf(MIME_HEADER_VERSION);
        if(subjectEnd >= 0) {
          // Ends one character before MIME-Version: to drop the newline; "Subject:
          // Push\nMIME-Version:" gives "Push".
          String subject = mail.substring(
              subjectStart + SUBJECT_HEADER.length(), subjectEnd - 1);
          // If the header is absent, indexOf returns -1 and the body starts at offset 30 of the
          // piece.
          int msgStart = mail.indexOf(AUTO_GENERATED_HEADER)
              + AUTO_GENERATED_HEADER.length();
          // Delimiter lines are already removed by split, so the body usually runs to the end of
          // the piece.
          int msgEnd = mail.indexOf(
              MultiMailParams.MAIL_DELIMITER, msgStart);
          if(msgEnd < 0)
            msgEnd = mail.length();
          String msg = mail.substring(msgStart, msgEnd);
          if(!callback.call(project, subject, msg)) {
            return;
          }
        }
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    // The repository directory and config path are not compared, only the four push values and the
    // callback.
    if(obj instanceof MultiMailPythonTask) {
      MultiMailPythonTask o = (MultiMailPythonTask) obj;
      final MultiMailParams op = o.params;
      return params.getNewRef().equals(op.getNewRef())
          && params.getOldRef().equals(op.getOldRef())
          && params.getUser().equals(op.getUser())
          && params.getRef().equals(op.getRef())
          && callback.equals(o.callback);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(params.getNewRef(), params.getOldRef(), params.getUser(),
        params.getRef(), callback);
  }

  private String getRefName(PushNotificationEvent pushEvent) {
  final String refName = pushEvent.getCommand().refName;

    // "master" becomes "refs/heads/master"; "refs/tags/v1" is returned unchanged.
    if (!refName.startsWith("refs/")) {
      return "refs/heads/" + refName;
    } else {
      return refName;
    }
  }
}
