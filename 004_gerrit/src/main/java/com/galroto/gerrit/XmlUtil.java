package com.galroto.gerrit;

import com.google.common.xml.XmlEscapers;

/**
 * XML escaping of free text (commit subjects, names, messages) sent to clients and TeamForge.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Escapes '&', '<' and '>' and drops characters XML cannot hold; line breaks and tabs stay.
     */
    public static String escape(String text) {
        return XmlEscapers.xmlContentEscaper().escape(text);
    }
}
