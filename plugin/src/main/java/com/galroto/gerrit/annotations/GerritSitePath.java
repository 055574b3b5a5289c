package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the absolute path of the Gerrit site.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface GerritSitePath {
}
