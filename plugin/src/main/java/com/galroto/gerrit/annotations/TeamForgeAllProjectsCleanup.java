/*
 * Runtime-retained Guice binding annotation that keys the performAllProjectsCleanup flag, which
 * defaults to true.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeAllProjectsCleanup {
}
