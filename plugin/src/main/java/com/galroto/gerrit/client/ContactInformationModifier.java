/*
 * On the contact settings route, rewrites the page Gerrit has already rendered. It replaces the
 * email selector's container with fixed text, disables the display-name text box, and swaps the
 * save button for a disabled one with new text. Elements are found under the body given at
 * construction by tag, class name and visible button text, so the code depends on Gerrit's DOM
 * shape. hide leaves the page as it is.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Optional;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.ui.Button;

public class ContactInformationModifier implements GerritUiExtension {

    private static final String STYLE = "style";

    private static final String ARIA_HIDDEN = "aria-hidden";

    private static final String SETTINGS_CONTACT_INFORMATION_TOKEN = "/settings/contact";

    private final Element gerritBody;

    public ContactInformationModifier(Element gerritBody) {
        this.gerritBody = gerritBody;
    }

    @Override
    public boolean accept(String historyToken) {
        // Exact match against the normalized route, so a trailing slash or query string is not
        // accepted.
        return SETTINGS_CONTACT_INFORMATION_TOKEN.equals(historyToken);
    }

    @Override
    public void display(String historyToken) {
        hideEmailModificationWidgets();
        // The display-name box is the first gwt-TextBox input inside the first td whose class is
        // exactly "topmost".
        Optional<Element> displayNameInput = getInput("td", "topmost");
        if (displayNameInput.isPresent()) {
            disableElement(displayNameInput.get());
        }
        // Matches on visible text equal to Gerrit's own localized save label, so both must come
        // from the same locale.
        Optional<Element> saveButton = getButton("div", com.google.gerrit.client.account.Util.C.buttonSaveChanges());
        disableButtonAndChangeItsName(saveButton);
    }

    @Override
    public void hide() {
    }

    private void hideEmailModificationWidgets() {
        NodeList<Element> tags = gerritBody.getElementsByTagName("select");
        // Acts only when the body has exactly one select; with zero or several, the page is left
        // unchanged.
        if (tags.getLength() != 1) {
            return;
        }
        Element tag = tags.getItem(0);
        // setInnerHTML replaces the select and all its siblings in that parent with the
        // registration text.
        tag.getParentElement().setInnerHTML(Utils.SC.buttonRegisterEmail());
    }

    private void disableButtonAndChangeItsName(Optional<Element> isButton) {
        if (isButton.isPresent()) {
            Element button = isButton.get();
            // A newly built button takes the old one's place, so handlers bound to the old element
            // do not carry over. Copying style and aria-hidden keeps a hidden original hidden.
            Element newButton = new Button(Utils.SC.buttonSaveContactInformation()).getElement();
            disableElement(newButton);
            newButton.setAttribute(STYLE, button.getAttribute(STYLE));
            newButton.setAttribute(ARIA_HIDDEN, button.getAttribute(ARIA_HIDDEN));
            button.getParentElement().replaceChild(newButton, button);
        }
    }

    private void disableElement(Element element) {
        element.setPropertyBoolean("disabled", true);
    }

    private Optional<Element> getInput(String tagName, String className) {
        NodeList<Element> tags = gerritBody.getElementsByTagName(tagName);
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = tags.getItem(i);
            // Only the first td with the class is examined: if it has no gwt-TextBox input, the
            // method returns absent without checking later ones.
            if (className.equals(tag.getClassName())) {
                NodeList<Element> buttons = tag.getElementsByTagName("input");
                for (int j = 0; j < buttons.getLength(); j++) {
                    Element button = buttons.getItem(j);
                    if ("gwt-TextBox".equals(button.getClassName())) {
                        return Optional.of(button);
                    }
                }
                return Optional.absent();
            }
        }
        return Optional.absent();
    }

    private Optional<Element> getButton(String tagName, String buttonName) {
        NodeList<Element> tags = gerritBody.getElementsByTagName(tagName);
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = tags.getItem(i);
            // Tags of the same name can nest, so a button may be seen through several ancestors;
            // the first match in document order wins.
            NodeList<Element> buttons = tag.getElementsByTagName("button");
            for (int j = 0; j < buttons.getLength(); j++) {
                Element button = buttons.getItem(j);
                if ("gwt-Button".equals(button.getClassName()) && buttonName.equals(button.getInnerText())) {
                    return Optional.of(button);
                }
            }
        }
        return Optional.absent();
    }

}
