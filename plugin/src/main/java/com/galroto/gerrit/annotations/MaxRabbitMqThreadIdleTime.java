/*
 * Runtime-retained Guice binding annotation that keys the RabbitMQ thread idle time as a long.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME) @BindingAnnotation
public @interface MaxRabbitMqThreadIdleTime {
}
