/*
 * Runtime-retained Guice binding annotation that keys LFS support; its @Target allows it only on
 * methods, fields and parameters.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@BindingAnnotation
public @interface TeamForgeLfsSupported {
}
