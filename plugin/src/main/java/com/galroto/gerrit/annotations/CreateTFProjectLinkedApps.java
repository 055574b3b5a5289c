package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies whether linked applications are created in TeamForge projects.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface CreateTFProjectLinkedApps {
}
