/*
 * Builds the whole dialog in its constructor: a paragraph with the subclass's message, then
 * whatever customizeMessageBody adds, then a row with OK and Cancel. Both buttons share one
 * handler that only hides the dialog, so any action on confirm must come from a handler the
 * subclass adds to okButton. Because the abstract methods run from the superclass constructor,
 * subclass fields are not yet initialized when they are called, so those methods must work from
 * their arguments alone.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwtexpui.safehtml.client.SafeHtmlBuilder;
import com.google.gwtexpui.user.client.AutoCenterDialogBox;

/**
 * Modal dialog asking to confirm an operation on a backup ref. Subclasses give the message and may
 * add widgets and their own OK handler; OK and Cancel both close the dialog.
 */
public abstract class HistoryProtectionConfirmationDialog<C extends HistoryProtectionConfirmationDialog.Callback>
        extends AutoCenterDialogBox {

    /**
     * Receives the user's answer; subclasses declare the methods they call.
     */
    public interface Callback {
    }

    /**
     * Exposed so subclasses can attach a second click handler that acts when the user confirms.
     */
    protected final Button okButton;

    protected HistoryProtectionConfirmationDialog(String title, RewriteResourceInfo.BackupRefDetails rewrite,
            C callback) {
        // autoHide off and modal on, so a click outside neither closes the dialog nor reaches the
        // page.
        super(false, true);
        // The glass dims the page behind the dialog.
        setGlassEnabled(true);
        setText(title);

        ClickHandler close = new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide();
            }
        };
        okButton = new Button(Utils.C.confirmationDialogOk(), close);
        FlowPanel buttons = new FlowPanel();
        buttons.add(okButton);
        buttons.add(new Button(Utils.C.confirmationDialogCancel(), close));

        FlowPanel center = new FlowPanel();
        // SafeHtmlBuilder.append escapes the text, so the message shows literally rather than as
        // markup.
        center.add(new SafeHtmlBuilder().openElement("p").append(getMessageString(rewrite)).closeElement("p")
                .toBlockWidget());
        customizeMessageBody(center, rewrite, callback);
        center.add(buttons);
        setWidget(center);
    }

    protected abstract String getMessageString(RewriteResourceInfo.BackupRefDetails rewrite);

    protected abstract void customizeMessageBody(FlowPanel center, RewriteResourceInfo.BackupRefDetails rewrite,
            C callback);
}
