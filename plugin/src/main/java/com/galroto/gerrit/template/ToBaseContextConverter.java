/*
 * Lets each message type decide which of its fields a template can reference by name.
 */
package com.galroto.gerrit.template;

import org.apache.velocity.VelocityContext;

/**
 * Puts the values of a message source into the context its template is rendered with.
 */
public interface ToBaseContextConverter<T> {
  VelocityContext convert(T source);
}
