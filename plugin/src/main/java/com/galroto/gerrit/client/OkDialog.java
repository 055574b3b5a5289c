/*
 * Modal, auto-centered dialog with a title, one message paragraph and a single OK button; clicking
 * OK hides the dialog first, then calls callback.onOk.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.ConfirmationCallback;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwtexpui.globalkey.client.GlobalKey;
import com.google.gwtexpui.safehtml.client.SafeHtmlBuilder;
import com.google.gwtexpui.user.client.AutoCenterDialogBox;

public class OkDialog extends AutoCenterDialogBox {

	protected Button okButton;

	public OkDialog(String dialogTitle, String dialogMsg, final ConfirmationCallback callback) {
		// Not auto-hiding and modal, so only the OK button closes it; the glass dims the page
		// behind.
		super(false, true);
		setGlassEnabled(true);
	    setText(dialogTitle);

		FlowPanel buttons = new FlowPanel();

		okButton = new Button();
		okButton.setText(Gerrit.C.confirmationDialogOk());
		okButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				hide();
				callback.onOk();
			}
		});
		buttons.add(okButton);

		SafeHtmlBuilder bodyText = new SafeHtmlBuilder();
		bodyText.openElement("p");
		// asis appends dialogMsg without escaping, so any markup it holds is rendered as HTML.
		bodyText.append(SafeHtmlBuilder.asis(dialogMsg));
		bodyText.closeElement("p");

		HTML body = new HTML();
		body.setHTML(bodyText.toSafeHtml().asString());

		FlowPanel center = new FlowPanel();
		center.setStylePrimaryName("ok-dlg-body");
		center.add(body);
		center.add(buttons);
		add(center);
		body.getElement().addClassName(CommonUtils.R.css().okDialogBody());
		setWidget(center);
	}

	@Override
	public void center() {
		super.center();
		// Registers the dialog for global key handling once it is shown, then focuses OK so Enter
		// confirms.
		GlobalKey.dialog(this);
		okButton.setFocus(true);
	}

}
