/*
 * Class-name accessors for the shared stylesheet; OkDialog uses okDialogBody.
 */
package com.galroto.gerrit.client;

import com.google.gwt.resources.client.CssResource;

public interface CommonCss extends CssResource {

	String alignLeftiest();
	String okDialogBody();

}
