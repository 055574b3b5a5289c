package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies whether orchestrate notifications are sent, and the bindings they use.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface OrcNotificationsSupported {
}
