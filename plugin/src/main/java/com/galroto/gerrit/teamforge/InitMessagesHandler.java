/*
 * Appends operation messages from init to init_warnings.log in the site logs directory. Each line
 * has the form "Operation: subject, LEVEL: body". The file is emptied the first time a message is
 * written, and all later messages in the same run are appended to it.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitMessagesHandler {
  private static final Logger LOG = LoggerFactory.getLogger(InitMessagesHandler.class);
  private final Supplier<Optional<Path>> provider;

  @Inject
  InitMessagesHandler(final SitePaths site) {
    // Files.write with no options creates the file or truncates it, so output from earlier runs is
    // dropped. Memoizing runs this only once per handler. If creation fails, the absent result is
    // cached, and all later messages are dropped.
    Supplier<Optional<Path>> supplier = new Supplier<Optional<Path>>() {
      @Override
      public Optional<Path> get() {
        Path test = Paths.get(site.logs_dir.toString(), "init_warnings.log");
        try {
          Files.write(test, new byte[0]);
          return Optional.of(test);
        } catch (IOException e) {
          LOG.error("Exception was thrown while file [{}] for warnings was created", test.toString(), e);
        }
        return Optional.absent();
      }
    };
    provider = Suppliers.memoize(supplier);
  }

  public void warn(String subject, String body) {
    log("WARNING", subject, body);
  }

  public void info(String subject, String body) {
    log("INFO", subject, body);
  }

  private void log(String level, String subject, String body) {
    Optional<Path> path = provider.get();
    if (!path.isPresent()) {
      return;
    }

    // APPEND without CREATE requires that the file already exists, which the memoized supplier
    // ensures. Each message opens and closes its own writer.
    try (BufferedWriter writer = Files.newBufferedWriter(path.get(), StandardCharsets.UTF_8,
        StandardOpenOption.APPEND)) {
      writer.write(String.format("Operation: %s, %s: %s", subject, level, body));
      writer.newLine();
      writer.flush();
    } catch (IOException e) {
      LOG.error("Exception was thrown while warning was saved to file [{}]", path.toString(), e);
    }
  }
}
