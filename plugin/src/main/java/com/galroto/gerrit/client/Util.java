/*
 * DOM helpers shared by the modifiers. They hide and show an element through the hidden property
 * and aria-hidden. They find a gwt-Button by its exact visible text inside a tag. They also
 * replace a button with a disabled copy that has new text.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Optional;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.ui.Button;

public final class Util {

	private static final String STYLE = "style";

	private static final String ARIA_HIDDEN = "aria-hidden";

	private static final String HIDDEN = "hidden";

	private Util() {
	}

	public static void hideElement(Element elem) {
		// Sets the hidden property plus aria-hidden; showElement reverses this by removing both
		// attributes.
		elem.setPropertyBoolean(HIDDEN, true);
		elem.setAttribute(ARIA_HIDDEN, "true");
	}

	public static void showElement(Element elem) {
		elem.removeAttribute(HIDDEN);
		elem.removeAttribute(ARIA_HIDDEN);
	}

	static void disableButtonAndChangeItsName(Optional<Element> isButton, String newButtonText) {
		if (isButton.isPresent()) {
			Element button = isButton.get();
			// A new element is built, so handlers on the old button are not kept; style and
			// aria-hidden are copied so a hidden original stays hidden.
			Element newButton = new Button(newButtonText).getElement();
			newButton.setPropertyBoolean("disabled", true);
			newButton.setAttribute(STYLE, button.getAttribute(STYLE));
			newButton.setAttribute(ARIA_HIDDEN, button.getAttribute(ARIA_HIDDEN));
			button.getParentElement().replaceChild(newButton, button);
		}
	}

	static Optional<Element> getButton(Element gerrit, String tagName, String buttonName) {
		// With a null class name any tag qualifies, so only the very first element with that tag
		// name is searched.
		return getButton(gerrit, tagName, null, buttonName);
	}

	/**
	 * Example: for ("table", "addSshKeyPanel", text), tables are skipped until one has that exact
	 * class. If that table lacks a gwt-Button whose inner text equals text, the result is absent,
	 * even when a later table has one.
	 */
	static Optional<Element> getButton(Element gerrit, String tagName, String className, String buttonName) {
		NodeList<Element> tags = gerrit.getElementsByTagName(tagName);
		for (int i = 0; i < tags.getLength(); i++) {
			Element tag = tags.getItem(i);
			if (className != null && !className.equals(tag.getClassName())) {
				continue;
			}
			// only the first matching tag is searched
			NodeList<Element> buttons = tag.getElementsByTagName("button");
			for (int j = 0; j < buttons.getLength(); j++) {
				Element button = buttons.getItem(j);
				if ("gwt-Button".equals(button.getClassName()) && buttonName.equals(button.getInnerText())) {
					return Optional.of(button);
				}
			}
			return Optional.absent();
		}
		return Optional.absent();
	}

}
