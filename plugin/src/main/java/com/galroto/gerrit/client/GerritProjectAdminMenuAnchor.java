/*
 * Holds the route prefix of Gerrit's project admin pages, visible within the package.
 */
package com.galroto.gerrit.client;

public final class GerritProjectAdminMenuAnchor {

	static final String PROJ_ADMIN_PREFIX = "/admin/projects/";

}
