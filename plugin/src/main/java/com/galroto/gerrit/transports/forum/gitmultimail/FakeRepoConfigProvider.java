/*
 * Turns a bundled git config template into a file on disk for git-multimail to read. The
 * constructor reads the "fake_git_config" resource once and fills in the injected jumbo-push
 * threshold. get() writes that text to a temp file the first time and again whenever the file has
 * disappeared. As a singleton, one file path is shared by every caller.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@Singleton
public class FakeRepoConfigProvider {

  /**
   * Literal token searched for on each template line.
   */
  private final static String MAX_COMMIT_MAILS="${maxCommitMails}";
  private static final String UTF8 = StandardCharsets.UTF_8.name();

  private final String template;
  private File configFile;

  @Inject
  FakeRepoConfigProvider(@TeamForgeJumboPushThreshold Integer maxCommit) {
    final StringBuilder templateBuilder = new StringBuilder();
    try(Scanner templateScanner = new Scanner(getClass()
        .getResourceAsStream("fake_git_config"), UTF8)) {
      while(templateScanner.hasNextLine()) {
        String nextLine = templateScanner.nextLine();
        // With a threshold of 20, every "${maxCommitMails}" on this line becomes "20". Lines are
        // rejoined with "\n", so the result always ends in a newline.
        nextLine = nextLine.replace(MAX_COMMIT_MAILS, maxCommit.toString());
        templateBuilder.append(nextLine).append("\n");
      }
    }
    template = templateBuilder.toString();
  }

  public File get() {
    // Reuses the written file while it still exists; if it was deleted, a new temp file is created
    // and rewritten.
    if(configFile != null && configFile.exists()) {
      return configFile;
    } else {
      writeTemplateToFile();
      return configFile;
    }
  }

  private void writeTemplateToFile() {

    try {
      if(configFile == null || !configFile.exists()) {
        configFile = File.createTempFile("git", "fake_config");
      }

      try(OutputStreamWriter writer =
          new OutputStreamWriter(
              new FileOutputStream(configFile), UTF8)) {
        writer.write(template);
      }

    } catch (IOException e) {
      // Carries the file that could not be written, which is null if no temp file had been created
      // yet.
      throw new FakeRepoConfigWriteException(configFile);
    }
  }
}
