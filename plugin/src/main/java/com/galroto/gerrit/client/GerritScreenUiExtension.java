/*
 * Base for extensions that draw their own screen in place of Gerrit's body. display hides the
 * current first child of gerrit_body, builds a screen with a one-row header grid and a body panel,
 * then lets the subclass fill it. hide clears the root panel and restores the hidden node. It does
 * so only when this module set the marker on that node, or when no marker is set. setPageTitle
 * needs the header label, which prepareBody creates.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Strings;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.RootPanel;

public abstract class GerritScreenUiExtension implements GerritUiExtension {

	private static final String ATTRIB_HIDDEN_BY = "hiddenBy";
	protected final RootPanel rootPanel;
	protected final FlowPanel body;
	private final String hiddenByString;
	private Grid header;
	private Element oldRootElement;
	private InlineLabel headerText;

	protected GerritScreenUiExtension() {
		this.rootPanel = RootPanel.get("gerrit_body");
		this.body = new FlowPanel();
		// The module name tags nodes this module hid, so that showOldNode does not unhide a node
		// that another module hid.
		this.hiddenByString = GWT.getModuleName();
	}

	@Override
	public void display(String historyToken) {
		prepareBody();
		addScreenUiExtensionData(historyToken);
	}

	@Override
	public final void hide() {
		rootPanel.clear();
		showOldNode();
	}

	protected abstract void addScreenUiExtensionData(String historyToken);

	private enum Cols {
		West, Title, East, FarEast;
	}

	protected void prepareBody() {
		hideOldNode();
		body.clear();

		FlowPanel screen = new FlowPanel();
		rootPanel.add(screen);
		screen.setStyleName(Gerrit.RESOURCES.css().screen());
		// One row with four columns, one per Cols value: the title goes in column 1, and column 3
		// (FarEast) is right-aligned and stretched to full width.
		screen.add(header = new Grid(1, Cols.values().length));
		screen.add(body);

		headerText = new InlineLabel();
		FlowPanel title = new FlowPanel();
		title.add(headerText);
		title.setStyleName(Gerrit.RESOURCES.css().screenHeader());
		header.setWidget(0, Cols.Title.ordinal(), title);
		header.setStyleName(Gerrit.RESOURCES.css().screenHeader());
		header.getCellFormatter()
				.setHorizontalAlignment(0, Cols.FarEast.ordinal(),
						HasHorizontalAlignment.ALIGN_RIGHT);
		header.getCellFormatter().setWidth(0, Cols.FarEast.ordinal(), "100%");
	}

	protected void setPageTitle(String title) {
		// The title is wrapped by the admin project message; the result fills both the window
		// title (with the host name) and the header label.
		String projectName = CommonUtils.AM.project(title );
		Window.setTitle(CommonUtils.M.windowTitle2(projectName, Window.Location.getHostName()));

		headerText.setText(projectName);
	}

	protected void hideOldNode() {
		// Needs gerrit_body to have a child element; otherwise oldRootElement is null and the
		// setAttribute calls below throw.
		oldRootElement = rootPanel.getElement().getFirstChildElement();
		rootPanel.clear();
		oldRootElement.setAttribute(ATTRIB_HIDDEN_BY, hiddenByString);
		oldRootElement.setAttribute("style", "display:none;");
		oldRootElement.setAttribute("aria-hidden", "true");
	}

	private void showOldNode() {
		if (oldRootElement != null) {
			String currentHiddenBy = oldRootElement.getAttribute(ATTRIB_HIDDEN_BY);
			if (Strings.isNullOrEmpty(currentHiddenBy)
					|| hiddenByString.equals(currentHiddenBy)) {
				// Clearing the marker lets a later hide by any module be undone again; the node's
				// inline style is replaced wholesale by an empty one.
				oldRootElement.setAttribute(ATTRIB_HIDDEN_BY, "");
				oldRootElement.setAttribute("style", "");
			}
		}
	}

}
