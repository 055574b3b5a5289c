package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the wait before reconnecting to TeamForge.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface ReconnectInterval {
}
