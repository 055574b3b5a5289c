/*
 * Renders a Velocity template for a source object and splits the output into a subject and a body.
 * compose asks the file-name provider for the template name, the converter for a context, and the
 * template factory for the rendered text. buildMessage then takes the first line starting with
 * "subject:", in any case, as the subject and keeps every other line as content. A missing render
 * result, or one whose subject and content are both blank, yields absent.
 */
package com.galroto.gerrit.template;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.velocity.VelocityContext;

@Singleton
public class MessageComposer<MessageSource> {
  /**
   * Compared with the lower-cased line, so "Subject:" and "SUBJECT:" match as well.
   */
  private static final String SUBJECT = "subject:";

  public static class Message {
    public final String subject;
    public final String content;

    private Message(String subject, String content) {
      this.subject = subject;
      this.content = content;
    }
  }

  private final TemplateFactory templateFactory;
  private final ToBaseContextConverter<MessageSource> toContextConverter;
  private final TemplateFileNameProvider<MessageSource> fileNameProvider;

  @Inject
  public MessageComposer(final TemplateFactory templateFactory,
                         final ToBaseContextConverter<MessageSource> toContextConverter,
                         final TemplateFileNameProvider<MessageSource> fileNameProvider) {
    this.templateFactory = templateFactory;
    this.toContextConverter = toContextConverter;
    this.fileNameProvider = fileNameProvider;
  }

  public Optional<Message> compose(MessageSource source) {
    final String fileName = this.fileNameProvider.get(source);
    final VelocityContext context = this.toContextConverter.convert(source);

    final Optional<String> message = this.templateFactory.apply(fileName, context);
    if (message.isPresent()) {
      return buildMessage(message);
    }

    return Optional.absent();
  }

  private Optional<Message> buildMessage(Optional<String> message) {
    String subject = "";
    final StringBuilder contentBuilder = new StringBuilder();

    // Example: "Subject: Hi\nbody\nsubject: x" gives subject "Hi" and content "body\nsubject: x".
    // Once the subject is non-empty, later marker lines count as content.
    for (String line : message.get().split("\n")) {
      if (subject.isEmpty() && line.toLowerCase().startsWith(SUBJECT)) {
        subject = line.substring(SUBJECT.length(), line.length()).trim();
      } else {
        contentBuilder.append(line).append("\n");
      }
    }

    subject = subject.trim();
    // Only leading and trailing whitespace is removed, so blank lines inside the body survive. A
    // template holding only a subject line gives empty content.
    final String content = contentBuilder.toString().trim();

    if (subject.isEmpty() && content.isEmpty()) {
      return Optional.absent();
    }

    return Optional.of(new Message(subject, content));
  }
}
