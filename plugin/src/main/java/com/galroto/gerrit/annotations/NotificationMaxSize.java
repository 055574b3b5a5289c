package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the largest notification sent, by default maxDiffSize.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface NotificationMaxSize {
}
