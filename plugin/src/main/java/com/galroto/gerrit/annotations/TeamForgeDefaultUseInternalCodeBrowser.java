/*
 * Runtime-retained Guice binding annotation that keys the flag ConfigurationModule sets true from
 * VERSION_167 onward.
 */
package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeDefaultUseInternalCodeBrowser {
}
