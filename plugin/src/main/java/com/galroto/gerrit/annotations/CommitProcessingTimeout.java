package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies how long a commit may be processed.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CommitProcessingTimeout {
}
