/*
 * Guice binding annotation marking the injected String path of the SSH known_hosts file used by
 * JSch.
 */
package com.galroto.gerrit.replication;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface SshKnownHostsPath {
}
