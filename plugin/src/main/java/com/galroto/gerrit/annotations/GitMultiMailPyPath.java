package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the folder holding git_multimail.py.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface GitMultiMailPyPath {
}
