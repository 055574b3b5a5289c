/*
 * Contract for route-driven page changes: accept selects routes, display applies the change, hide
 * reverts it.
 */
package com.galroto.gerrit.client;

public interface GerritUiExtension {

	void hide();

	void display(String historyToken);

	boolean accept(String historyToken);

}
