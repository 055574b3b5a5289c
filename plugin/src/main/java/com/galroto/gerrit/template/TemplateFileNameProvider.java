/*
 * Maps a message source to a template name, which TemplateFactory resolves next to itself.
 */
package com.galroto.gerrit.template;

/**
 * Chooses the template file of a message source.
 */
public interface TemplateFileNameProvider<T> {
  String get(T source);
}
