package com.galroto.gerrit.repository.browser.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the URI the repository browser HTTP server listens on (repository-browser.listenUrl).
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface RepositoryBrowserListenUri {
}
