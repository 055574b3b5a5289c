package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the address of Gerrit's SSH daemon.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface GerritSshAddress {
}
