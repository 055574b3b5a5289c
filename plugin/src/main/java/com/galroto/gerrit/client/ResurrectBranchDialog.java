/*
 * Confirmation dialog that asks for a branch name under which a backup ref should be restored. The
 * message text is built from the backup ref's name. The body gets a text box followed by an empty
 * paragraph as spacing. The inherited ok button is wired to pass the text box's current value to
 * the ResurrectCallback.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwtexpui.safehtml.client.SafeHtmlBuilder;

/**
 * A header dialog for getting branch name before pushing back resurrected ref.
 */
public class ResurrectBranchDialog extends HistoryProtectionConfirmationDialog<ResurrectBranchDialog.ResurrectCallback> {

    /**
     * Callback for branch name confirmation.
     * Adds an ok variant that passes the branch name fetched from the textbox
     */
    public static interface ResurrectCallback extends Callback {
        void onOk(String branchName);
    }

    public ResurrectBranchDialog(String dialogTitle, final RewriteResourceInfo.BackupRefDetails rewrite, ResurrectCallback callback) {
        super(dialogTitle, rewrite, callback);
    }

    @Override
    protected String getMessageString(RewriteResourceInfo.BackupRefDetails rewrite) {
        // The localized resurrectDialog message is filled in with the full backup ref name.
        return Utils.HPM.resurrectDialog(rewrite.backupRef);
    }

    @Override
    protected void customizeMessageBody(FlowPanel center, RewriteResourceInfo.BackupRefDetails rewrite, ResurrectCallback callback) {

        final TextBox branchName = new TextBox();
        center.add(branchName);
        // An empty paragraph separates the text box from the dialog buttons below it.
        center.add(new SafeHtmlBuilder().openElement("p").closeElement("p").toBlockWidget());

        // The handler reads the text box when clicked, so the callback gets whatever was typed,
        // including an empty string; no check is made here.
        okButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                callback.onOk(branchName.getValue());
            }
        });

    }

}
