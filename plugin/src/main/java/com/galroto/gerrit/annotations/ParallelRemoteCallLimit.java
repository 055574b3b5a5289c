package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies how many TeamForge calls may run at once.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface ParallelRemoteCallLimit {
}
