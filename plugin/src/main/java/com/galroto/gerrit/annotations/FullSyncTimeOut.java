package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the delay between periodic full syncs (teamforge.refreshTimeout).
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface FullSyncTimeOut {
}
