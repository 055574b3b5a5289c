package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the URI the sync HTTP server listens on (teamforge.syncListenUrl).
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface SyncServerListenUri {
}
