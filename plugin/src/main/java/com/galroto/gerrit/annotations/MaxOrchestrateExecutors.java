package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the size of the orchestrate notification executor.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface MaxOrchestrateExecutors {
}
