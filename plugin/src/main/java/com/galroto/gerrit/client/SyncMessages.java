/*
 * Messages that take a project name, used for repository and project links.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Messages;

public interface SyncMessages extends Messages {

	String toRepositories(String projectName);

	String toProject(String projectName);
	
}
