package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the synchronizers that serialize account creation per user.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface UserCreationSynchronizerCache {
}
