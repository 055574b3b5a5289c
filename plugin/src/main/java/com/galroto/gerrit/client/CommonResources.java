/*
 * Bundles resources/common.css as CommonCss, which the plugin injects once at load.
 */
package com.galroto.gerrit.client;

import com.google.gwt.resources.client.ClientBundle;

public interface CommonResources extends ClientBundle {

	@Source("resources/common.css")
	CommonCss css();

}
