package com.galroto.gerrit;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

/**
 * Escapes text placed into XML sent to TeamForge.
 */
public final class XmlUtil {

    /**
     * Escapes markup characters and quotes; null gives an empty string.
     */
    public static String escape(String text) {
        return XmlEscapers.xmlAttributeEscaper().escape(Strings.nullToEmpty(text));
    }

    private XmlUtil() {
    }
}
