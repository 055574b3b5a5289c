/*
 * Renders a Velocity template chosen for each source object and splits the output into a subject
 * and a body. compose asks the file name provider for a template name and the converter for a
 * VelocityContext, has TemplateFactory render them, and passes any resulting text to buildMessage.
 */
package com.galroto.gerrit.template;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.velocity.VelocityContext;

@Singleton
public class MessageComposer<MessageSource> {

  private static final String SUBJECT = "subject:";
  private final TemplateFactory templateFactory;
  private final ToBaseContextConverter<MessageSource> toContextConverter;
  private final TemplateFileNameProvider<MessageSource> fileNameProvider;

  public static class Message {
    public final String subject;
    public final String content;

    private Message(String subject, String content) {
      this.subject = subject;
      this.content = content;
    }
  }

  @Inject
  public MessageComposer(
      TemplateFactory templateFactory,
      ToBaseContextConverter<MessageSource> toContextConverter,
      TemplateFileNameProvider<MessageSource> fileNameProvider) {
    this.templateFactory = templateFactory;
    this.toContextConverter = toContextConverter;
    this.fileNameProvider = fileNameProvider;
  }

  public Optional<Message> compose(MessageSource source) {
    String fileName = this.fileNameProvider.get(source);
    VelocityContext context = this.toContextConverter.convert(source);
    Optional<String> message = this.templateFactory.apply(fileName, context);
    if (message.isPresent()) {
      return buildMessage(message);
    } else {
      return Optional.absent();
    }
  }

  /**
   * The first line that starts case-insensitively with "subject:" and has a non-blank value
   * supplies the subject; all other lines, in order, form the content. E.g. "Subject:
   * Hi\nBody\nsubject: x" gives subject "Hi" and content "Body\nsubject: x".
   */
  private Optional<Message> buildMessage(Optional<String> message) {
    String subject = "";
    StringBuilder contentBuilder = new StringBuilder();
    String[] lines = message.get().split("\n");
    for (String line : lines) {
      if (subject.isEmpty() && line.toLowerCase().startsWith(SUBJECT)) {
        subject = line.substring(SUBJECT.length(), line.length()).trim();
      } else {
        contentBuilder.append(line).append("\n");
      }
    }
    subject = subject.trim();
    String content = contentBuilder.toString().trim();
    // Output that is blank, or holds only an empty subject line, yields absent rather than an
    // empty Message.
    if (subject.isEmpty() && content.isEmpty()) {
      return Optional.absent();
    }
    return Optional.of(new Message(subject, content));
  }
}
