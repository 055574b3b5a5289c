/*
 * Guice binding annotation, kept at runtime, that keys the RabbitMQ executors factor integer.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface MaxRabbitMqExecutorsFactor {
}
