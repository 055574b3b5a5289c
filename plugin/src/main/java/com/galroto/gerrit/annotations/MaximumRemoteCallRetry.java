package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies how often a failed TeamForge call is retried.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface MaximumRemoteCallRetry {
}
