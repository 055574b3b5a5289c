package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies how long cached credentials live.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CredentialCacheTimeOut {
}
