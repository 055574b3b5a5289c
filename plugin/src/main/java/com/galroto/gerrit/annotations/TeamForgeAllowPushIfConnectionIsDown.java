package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies whether pushes are accepted while TeamForge is unreachable.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeAllowPushIfConnectionIsDown {
}
