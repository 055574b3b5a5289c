package com.galroto.gerrit.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies whether TeamForge site admins get Gerrit admin rights.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface TeamForgeEnsureAdminRightsForSiteAdmins {
}
