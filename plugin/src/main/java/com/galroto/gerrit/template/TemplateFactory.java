/*
 * Loads a template from the classpath next to this class, reads it as UTF-8 and evaluates it with
 * one shared Velocity engine. Every failure becomes an absent result plus a log entry, so callers
 * get text or nothing, never an exception.
 */
package com.galroto.gerrit.template;

import com.google.common.base.Optional;
import com.google.common.io.Resources;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the Velocity templates bundled in this package.
 */
@Singleton
public class TemplateFactory {
  private static final Logger LOG = LoggerFactory.getLogger(TemplateFactory.class);

  private final VelocityEngine engine = new VelocityEngine();

  public TemplateFactory() {
    // Without a log system of its own Velocity writes velocity.log into the working directory;
    // rendering failures are logged below.
    engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
  }

  /**
   * Absent when the template is missing or cannot be rendered.
   */
  public Optional<String> apply(String fileName, VelocityContext context) {
    // A name without a leading slash resolves against this class's package, so
    // "hp/HistoryGuard_X.vm" is looked up in the hp subfolder.
    URL template = TemplateFactory.class.getResource(fileName);
    if (template == null) {
      LOG.error("Template {} not found", fileName);
      return Optional.absent();
    }
    try {
      StringWriter out = new StringWriter();
      // The template is read and parsed again on every call; nothing is cached, and fileName only
      // labels error messages.
      engine.evaluate(context, out, fileName,
          Resources.toString(template, StandardCharsets.UTF_8));
      return Optional.of(out.toString());
    } catch (IOException | RuntimeException e) {
      LOG.error("Cannot render template {}", fileName, e);
      return Optional.absent();
    }
  }
}
